package dssy;

/** What SpeedSeekBar hands each drag to (SpeedRateSeekListener). */
public interface SpeedChangeListener {
}
