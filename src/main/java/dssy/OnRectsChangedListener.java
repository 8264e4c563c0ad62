package dssy;

/** Told when VideoEraseEditor's boxes are added, moved, resized or deleted. */
public interface OnRectsChangedListener {
    void onRectsChanged();
}
