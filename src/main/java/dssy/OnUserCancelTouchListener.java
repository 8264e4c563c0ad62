package dssy;

/** What CustomHorizontalScrollView tells when the user's scroll has ended (VideoEraseListener). */
public interface OnUserCancelTouchListener {
}
