// Replacement for RxFFmpeg's RxFFmpegCommandList (RxFFmpeg is not served): the arguments of one
// ffmpeg command line, in order.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

public class RxFFmpegCommandList {
  private final List<String> args = new ArrayList<>();

  public RxFFmpegCommandList append(String arg) {
    args.add(arg);
    return this;
  }

  /** Empties the command line. */
  public RxFFmpegCommandList clearCommands() {
    args.clear();
    return this;
  }

  public String[] build() {
    return args.toArray(new String[0]);
  }
}
