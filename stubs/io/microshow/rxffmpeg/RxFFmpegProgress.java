// Replacement for RxFFmpeg's RxFFmpegProgress (RxFFmpeg is not served): one progress report of a
// running command.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
  public final int state;
  /** Percent of the input's duration done; -1 while the duration is unknown. */
  public final int progress;
  /** The time reached in the output, in milliseconds. */
  public final long progressTime;

  public RxFFmpegProgress(int state, int progress, long progressTime) {
    this.state = state;
    this.progress = progress;
    this.progressTime = progressTime;
  }
}
