package dssy;

/** Called after each layout pass of a StrokeTextView. */
public interface OnLayoutListener {
    void invoke();
}
