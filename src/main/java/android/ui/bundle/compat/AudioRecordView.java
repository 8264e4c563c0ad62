/*
 * Draws recorded voice segments as translucent red bars over a timeline of length contentDuration,
 * records new segments from the microphone into AAC files in the external cache directory, and
 * plays back the segment that covers a given timeline position. A recording is driven by calls in
 * this order: setContentDuration, then startRecord(offset), then updateRecord repeatedly as time
 * advances, then stopRecord(offset). The shared state is infos, currentRecord, recorder and
 * player. While recorder is non-null, playRecord does nothing. Overlap errors are thrown as
 * unchecked-looking checked exceptions through sneakyThrow.
 */
package android.ui.bundle.compat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 绘制音频录制的组件.
 * 
 */
public class AudioRecordView extends View {

	/**
	 * 视频-语音录制栏目
	 */
	public List<AudioRecordInfo> infos;

	/**
	 * The segment being recorded, which is also the last entry in infos. It is non-null from a
	 * successful startRecord until stopRecord, and it is cleared when startRecord fails.
	 */
	public AudioRecordInfo currentRecord;
	public long contentDuration;// 内容时长
	public Paint paint;
	public MediaRecorder recorder;

	public MediaPlayer player;
	/**
	 * Wall-clock time in milliseconds of the last update that updateRecord accepted, used to
	 * throttle redraws.
	 */
	public long lastUpdateTime;

	public AudioRecordView(Context context) {
		super(context);

		initialize();
	}

	public AudioRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	public AudioRecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();
	}

	/**
	 * 初始化变量相关.
	 */
	public final void initialize() {
		infos = new ArrayList<AudioRecordInfo>();

		paint = new Paint();
		paint.setAntiAlias(true);
		// The stroke width is a third of the dp3 dimension. Because the style is FILL, the
		// segments are drawn as solid rectangles.
		int dpi = (int) getResources().getDimension(R.dimen.dp3);
		paint.setStrokeWidth(dpi / 3.0f);
		paint.setColor(Color.parseColor("#80FF0000"));// 半透明的红色
		paint.setStyle(Paint.Style.FILL);
	}

	public List<AudioRecordInfo> getInfos() {
		return infos;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (AudioRecordInfo info : infos) {
			int width = getWidth();
			int height = getHeight();

			// Offsets are scaled to pixels in proportion. Example: offset 5000, duration 3000,
			// contentDuration 20000 and width 400 give left 100 and right 60 + 100 = 160.
			int left = (int) ((info.getOffset() * 1.0f / contentDuration) * width);// 左边距
			int right = (int) ((info.getRecordDuration() * 1.0f / contentDuration) * width) + left;// 右边距

			Rect rect = info.getRectOrCreate(left, 0, right, height);

			canvas.drawRect(rect, paint);
		}
	}

	/**
	 * 播放录音记录.
	 * 
	 * @param duration
	 *            视频播放到的位置.
	 */
	public void playRecord(long duration) {
		// 正在录音的时候直接return.
		if (recorder != null) {
			return;
		}
		// 当播放器已经在播放的时候直接return.
		if (player != null && player.isPlaying()) {
			return;
		}
		for (AudioRecordInfo info : infos) {
			// A segment matches on the half-open range [offset, offset + duration). With offset
			// 5000 and duration 3000, positions 5000 through 7999 play it.
			if (duration < info.getOffset() || duration >= info.getOffset() + info.getRecordDuration()) {
				continue;
			}
			// 开始播放.
			try {
				player = new MediaPlayer();
				player.setDataSource(info.getPath());
				player.prepare();
				// Seeks to the position inside the file. Example: timeline 6500 with offset 5000
				// seeks to 1500 ms.
				player.seekTo((int) (duration - info.getOffset()));
				player.start();
				player.setVolume(2f, 2f);
				// Completion releases the player and clears the field, so the isPlaying guard
				// above lets the next call start again.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						player = null;
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				// player was assigned before setDataSource, so it is non-null here.
				player.release();
				player = null;
			}
		}
	}

	public void setContentDuration(long duration) {
		this.contentDuration = duration;
	}

	/**
	 * 开始录音并记录偏移量.
	 * 
	 * @param offset
	 *            偏移量.
	 * @throws Exception
	 */
	public synchronized void startRecord(long offset) {
		// 如果当前正在录音的话直接return.
		if (currentRecord != null) {
			return;
		}
		// 开始录音.
		File file = new File(getContext().getExternalCacheDir(), String.format("%s.aac", infos.size() + 1));
		String path = file.getAbsolutePath();

		currentRecord = new AudioRecordInfo(offset, path);
		// Start and end begin equal, so the recorded duration starts at 0.
		currentRecord.setStartAt(offset);
		currentRecord.setEndAt(offset);
		// 设置当前记录的最大时长.
		currentRecord.setMaxContentLength(contentDuration - offset);

		// 检查之前的音频片段有没有和当前要开始录制的音频偏移有重叠.
		for (AudioRecordInfo info : infos) {
			// If an earlier segment covers the offset, the attempt is abandoned. A later segment
			// narrows the limit to the gap: a segment at 10000 with offset 4000 gives a limit of
			// 6000.
			if (info.getOffset() <= offset && info.getOffset() + info.getRecordDuration() > offset) {
				currentRecord = null;
				throw sneakyThrow(new Exception("录音不能重叠"));
			} else if (info.getOffset() > offset && currentRecord.getMaxContentDuration() > info.getOffset() - offset) {
				long maxContentLength = info.getOffset() - offset;
				currentRecord.setMaxContentLength(maxContentLength);
			}
		}
		// 开始录音.
		startRecordingToFile(path);
		// 记录录音偏移量到栏目中.
		infos.add(currentRecord);
		// 界面重绘.
		invalidate();
	}

	/**
	 * 停止录音播放.
	 */
	public void stopPlayRecord() {
		// If the player is not playing, it was either released by the completion listener or never
		// started, so only the reference is cleared.
		if (player != null && player.isPlaying()) {
			player.stop();
			player.release();

			player = null;
		} else {
			player = null;
		}
	}

	/**
	 * 停止录音.
	 * 
	 * @param offset
	 *            当前视频播放到的偏移量.
	 */
	public void stopRecord(long offset) {
		if (recorder != null) {
			// The recorder is stopped before the end offset is fixed. The segment stays in infos
			// with endAt set to offset.
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		if (currentRecord != null) {
			currentRecord.setEndAt(offset);
			currentRecord = null;

			invalidate();
		}
	}

	/**
	 * 撤消上一步, 其实就是删除最后一条语音.
	 */
	public void undo() {
		// Only the most recent entry is removed, and the redraw happens whether or not anything
		// was removed.
		if (infos.size() > 0)
			infos.remove(infos.size() - 1);
		invalidate();
	}

	/**
	 * 更新现在的录音, 两次更新至少间隔33毫秒.
	 * 
	 * @param offsetDuration
	 *            更新结束时间.
	 * @throws Exception
	 */
	public void updateRecord(long offsetDuration) {
		// 如果还没有开始录音的话直接return.
		if (currentRecord == null) {
			return;
		}
		// 如果两次UI刷新的时间间隔小于规定时间的话直接退出.
		if (System.currentTimeMillis() - lastUpdateTime < 33) {
			return;
		}
		// 设置当前媒体文件播放到的结束时间.
		currentRecord.setEndAt(offsetDuration);
		// 更新UI界面.
		invalidate();
		// 更新时间记录.
		lastUpdateTime = System.currentTimeMillis();

		// This check runs after endAt is stored. Example: a limit of 6000 and a duration of 6100
		// throw, while the recording and endAt are left as they are.
		if (currentRecord.getRecordDuration() > currentRecord.getMaxContentDuration()) {
			throw sneakyThrow(new Exception("录音不能重叠"));
		}
	}

	/**
	 * 开始录音并输出到指定的文件中.
	 */
	public final void startRecordingToFile(String fileName) {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(fileName);
			recorder.prepare();
			recorder.start();
		} catch (Throwable e) {
			// recorder can be null here only if the MediaRecorder constructor itself threw.
			if (recorder != null) {
				recorder.release();
			}
			recorder = null;
			currentRecord = null;
			sneakyThrow(e);
		}
	}

	/**
	 * Because of erasure, the cast to T is unchecked, and T is inferred as RuntimeException at the
	 * call sites. Any Throwable therefore propagates without a throws clause. The method never
	 * returns normally, and its return type exists only so that callers can write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
