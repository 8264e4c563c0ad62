package dssy;

/** What DurationSelectionView hands its drags to (VideoDurationSelectListener). */
public interface DurationSelectionListener {
}
