// Replacement for RxFFmpeg's RxFFmpegInvoke (RxFFmpeg is not served): runs Debian's ffmpeg on the
// given command line, one process for each subscription, on a background thread. The progress
// ffmpeg prints (each time= against the longest input Duration) reaches the subscriber on the main
// thread, then the completion, ffmpeg's last line as the error of a failed run, or the cancel of a
// run that exit() stopped. getMediaInfo asks Debian's ffprobe.
// Options that RxFFmpeg's ffmpeg 4 took and later ones dropped are given in today's form.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
  private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
  private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
  private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

  private final Set<Process> running = ConcurrentHashMap.newKeySet();

  public static RxFFmpegInvoke getInstance() {
    return INSTANCE;
  }

  /** Runs `ffmpeg -nostdin -y <command>` when subscribed to. */
  public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
    Handler main = new Handler(Looper.getMainLooper());
    return Flowable.<RxFFmpegProgress>create(emitter -> run(command, emitter), BackpressureStrategy.BUFFER)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.from(main::post));
  }

  /** Releases what a finished command held; each run here holds nothing once its process ends. */
  public void onClean() {}

  /** Stops every running command; their subscribers are told onCancel. */
  public void exit() {
    for (Process process : running) {
      if (running.remove(process)) process.destroy();
    }
  }

  /**
   * The first audio stream of a media file as "key=value;" entries: audiostream_avcodocname,
   * audiostream_codecpar_bit_rate ("… b/s"), audiostream_codecpar_sample_rate,
   * audiostream_codecpar_channels, audiostream_duration (ms) and audiostream_size (bytes of its
   * packets); empty when ffprobe can't read it.
   */
  public String getMediaInfo(String path) {
    StringBuilder info = new StringBuilder();
    long size = 0;
    try {
      Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0",
              "-show_entries", "stream=codec_name,bit_rate,sample_rate,channels,duration:packet=size",
              "-of", "default=noprint_wrappers=1", path)
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      Reader out = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
      for (String entry : new java.io.BufferedReader(out).lines().toArray(String[]::new)) {
        String[] kv = entry.split("=", 2);
        if (kv.length < 2 || kv[1].equals("N/A")) continue;
        switch (kv[0]) {
          case "size": size += Long.parseLong(kv[1]); break;
          case "codec_name": info.append("audiostream_avcodocname=").append(kv[1]).append(';'); break;
          case "bit_rate": info.append("audiostream_codecpar_bit_rate=").append(kv[1]).append(" b/s;"); break;
          case "sample_rate": info.append("audiostream_codecpar_sample_rate=").append(kv[1]).append(';'); break;
          case "channels": info.append("audiostream_codecpar_channels=").append(kv[1]).append(';'); break;
          case "duration":
            info.append("audiostream_duration=").append((long) (Double.parseDouble(kv[1]) * 1000)).append(';');
            break;
        }
      }
      process.waitFor();
    } catch (IOException e) {
      return "";
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return "";
    }
    return info.length() == 0 ? "" : info.append("audiostream_size=").append(size).append(';').toString();
  }

  private void run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter)
      throws IOException, InterruptedException {
    List<String> line = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y"));
    // a command line that names the program first (RxFFmpegCommandList.clearCommands, then "ffmpeg")
    boolean named = command.length > 0 && command[0].equals("ffmpeg");
    for (String arg : Arrays.asList(command).subList(named ? 1 : 0, command.length)) {
      // RxFFmpeg's ffmpeg (4.x) still took -intra, which later versions dropped: all key frames
      if (arg.equals("-intra")) {
        line.addAll(Arrays.asList("-g", "1"));
      } else {
        line.add(arg);
      }
    }
    Process process =
        new ProcessBuilder(line).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    running.add(process);
    emitter.setCancellable(process::destroy);
    long durationMs = -1;
    String last = "";
    StringBuilder buf = new StringBuilder();
    Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8);
    for (int c = err.read(); c != -1; c = err.read()) {
      if (c != '\r' && c != '\n') {
        buf.append((char) c);
        continue;
      }
      if (buf.length() == 0) continue;
      last = buf.toString();
      buf.setLength(0);
      Matcher m = DURATION.matcher(last);
      if (m.find()) {
        durationMs = Math.max(durationMs, millis(m));
      } else if ((m = TIME.matcher(last)).find()) {
        long time = millis(m);
        int percent = durationMs > 0 ? (int) Math.min(100, time * 100 / durationMs) : -1;
        emitter.onNext(new RxFFmpegProgress(RxFFmpegSubscriber.STATE_PROGRESS, percent, time));
      }
    }
    int exitCode = process.waitFor();
    if (!running.remove(process)) {
      emitter.tryOnError(new CancellationException("ffmpeg stopped"));
    } else if (exitCode == 0) {
      emitter.onComplete();
    } else {
      emitter.tryOnError(new IOException(last));
    }
  }

  private static long millis(Matcher m) {
    return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
        + Double.parseDouble(m.group(3))) * 1000);
  }
}
