/*
 * Stand-in for JPush (push notifications), which no registry serves: a local notification as the
 * game describes it.
 */
package cn.jpush.android.data;

/**
 * Only the id can be read back here, while JPush's class has getters for each field.
 */
public class JPushLocalNotification {
	private long mNotificationId;
	private long mBuilderId;
	private String mTitle;
	private String mContent;
	private long mBroadcastTime;

	public void setNotificationId(long notificationId) {
		mNotificationId = notificationId;
	}

	public long getNotificationId() {
		return mNotificationId;
	}

	public void setBuilderId(long builderId) {
		mBuilderId = builderId;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setBroadcastTime(long broadcastTime) {
		mBroadcastTime = broadcastTime;
	}

	@Override
	public String toString() {
		return "id=" + mNotificationId + ", builderId=" + mBuilderId + ", title=" + mTitle + ", content=" + mContent
				+ ", time=" + mBroadcastTime;
	}
}
