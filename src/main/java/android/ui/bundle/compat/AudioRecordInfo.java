package android.ui.bundle.compat;

import android.graphics.Rect;

/**
 * 封装音频信息.
 * 
 */
public class AudioRecordInfo {

	/**
	 * 音频文件路径.
	 */
	public String path;

	/**
	 * 当前记录的起始时间偏移量.
	 */
	public long startAt;

	/**
	 * 当前记录的结束时间偏移量.
	 */
	public long endAt;

	/**
	 * 偏移量.
	 */
	public long offset;

	/**
	 * 当前记录的最大长度.
	 */
	public long maxContentDuration;

	/**
	 * Drawing bounds on the timeline. This stays null until getRectOrCreate or setRect assigns it,
	 * and after that it is reused.
	 */
	public Rect rect;

	public AudioRecordInfo(long offset, String path) {
		super();
		this.offset = offset;
		this.path = path;
	}

	public long getEndAt() {
		return endAt;
	}

	public long getMaxContentDuration() {
		return maxContentDuration;
	}

	public long getOffset() {
		return offset;
	}

	public String getPath() {
		return path;
	}
	/**
	 * 当前语音片段的时长.
	 */
	public long getRecordDuration() {
		// Example: startAt 2000 and endAt 5000 give 3000. Right after startRecord sets both to the
		// same offset, this is 0.
		return endAt - startAt;
	}

	/**
	 * 获取矩形框实例.
	 */
	public Rect getRect() {
		return rect;
	}

	/**
	 * 获取矩形框实例, 如果没有则新建一个, 并设置新的坐标.
	 */
	public Rect getRectOrCreate(int left, int top, int right, int bottom) {
		// The Rect is allocated once and then overwritten on every call, so a caller that keeps
		// the returned object will see its coordinates change.
		if (rect == null) {
			rect = new Rect();
		}
		rect.set(left, top, right, bottom);
		return rect;
	}

	public long getStartAt() {
		return startAt;
	}

	public void setEndAt(long endAt) {
		this.endAt = endAt;
	}

	/**
	 * Despite the setter's name, the value goes into maxContentDuration.
	 */
	public void setMaxContentLength(long maxContentDuration) {
		this.maxContentDuration = maxContentDuration;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public void setStartAt(long startAt) {
		this.startAt = startAt;
	}
}
