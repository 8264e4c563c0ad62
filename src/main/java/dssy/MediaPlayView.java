package dssy;

import android.content.Context;

/** What MediaPlayActivity offers its player and listeners. */
public interface MediaPlayView {
    Context getContext();

    void onMessage(String message);

    void showLoading(String message, LoadingCancelCallback callback);
}
