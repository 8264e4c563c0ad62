// Stand-in for ExoPlayer's RTMP extension (extension-rtmp 2.14.2 is not served): the data source
// runs Debian's ffmpeg, which reads the RTMP stream and hands it on unchanged as FLV, which
// ProgressiveMediaSource's FLV extractor reads.
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;
import java.io.InputStream;

public final class RtmpDataSourceFactory implements DataSource.Factory {
  @Override
  public DataSource createDataSource() {
    return new FfmpegRtmpDataSource();
  }

  private static final class FfmpegRtmpDataSource extends BaseDataSource {
    private @Nullable Process process;
    private @Nullable InputStream stream;
    private @Nullable Uri uri;

    FfmpegRtmpDataSource() {
      super(/* isNetwork= */ true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      transferInitializing(dataSpec);
      uri = dataSpec.uri;
      // A stream ffmpeg cannot open raises no error here, since ffmpeg's errors are discarded and
      // read just sees end of input; the extension's RtmpDataSource throws from open when it
      // cannot connect.
      process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", uri.toString(), "-c", "copy", "-f", "flv", "-")
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
      stream = process.getInputStream();
      transferStarted(dataSpec);
      return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      int read = stream.read(buffer, offset, length);
      if (read < 0) return C.RESULT_END_OF_INPUT;
      bytesTransferred(read);
      return read;
    }

    @Override
    public @Nullable Uri getUri() {
      return uri;
    }

    @Override
    public void close() {
      if (process != null) {
        process.destroy();
        process = null;
        stream = null;
        transferEnded();
      }
    }
  }
}
