// Replacement for RxFFmpeg's RxFFmpegSubscriber (RxFFmpeg is not served): turns a command's
// progress stream into onProgress, then onFinish when it completes, onCancel when
// RxFFmpegInvoke.exit() stopped it, or onError with ffmpeg's message.
package io.microshow.rxffmpeg;

import io.reactivex.subscribers.DisposableSubscriber;
import java.util.concurrent.CancellationException;

public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> {
  public static final int STATE_PROGRESS = 1;

  public abstract void onFinish();

  public abstract void onProgress(int progress, long progressTime);

  public abstract void onCancel();

  public abstract void onError(String message);

  @Override
  public void onNext(RxFFmpegProgress p) {
    onProgress(p.progress, p.progressTime);
  }

  @Override
  public void onComplete() {
    onFinish();
  }

  @Override
  public void onError(Throwable t) {
    if (t instanceof CancellationException) {
      onCancel();
    } else {
      onError(t.getMessage());
    }
  }
}
