/*
 * Runs a resumable download on its own thread. A first connection only reads the full content
 * length. A second connection asks for the remaining range and writes each chunk into the file at
 * its offset, posting progress through the handler after every chunk.
 */
package cn.mivivo.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a file from a byte offset; the handler gets MSG_TYPE_DOWNLOAD_PROGRESS with
 * arg1 position and arg2 total, or MSG_TYPE_DOWNLOAD_ERROR on failure.
 */
public class DownloadTask extends Thread {
	private static final String TAG = "sgf_sdk";
	private static final int BUFFER_SIZE = 1024 * 20;
	
	private String mFileName = null;
	private String mUrlStr = null;
	private Handler mHandler = null;
	private int mFileSize = 0;
	private int mStartPos = 0;
	private int mCurPosition = 0;

	public DownloadTask(String urlStr, int startPos, String fileName, Handler handler) {
		mUrlStr = urlStr;
		mStartPos = startPos;
		mCurPosition = startPos;
		mFileName = fileName;
		mHandler = handler;
	}

	public void run() {
		RandomAccessFile fos = null;
		BufferedInputStream bis = null;
		try {
			URL url = new URL(mUrlStr);
			URLConnection conn = url.openConnection();
			conn.setAllowUserInteraction(true);
			// URLConnection returns -1 when the length is unknown or exceeds int range, and the
			// next branch reports that as an error.
			mFileSize = conn.getContentLength();
			
			Log.d(TAG, "start download task, mStartPos=" + mStartPos + ", mFileSize=" + mFileSize);
			
			if(mFileSize == -1) {
				Message msg = new Message();
				msg.arg1 = mCurPosition;
				msg.arg2 = mFileSize;
				msg.what = SdkInterface.MSG_TYPE_DOWNLOAD_ERROR;
				mHandler.sendMessage(msg);
			}else if(mStartPos >= mFileSize) {
				// Already complete: reported as a finished download, so the file is renamed and unpacked.
				mCurPosition = mFileSize;
				Message msg = new Message();
				msg.arg1 = mCurPosition;
				msg.arg2 = mFileSize;
				msg.what = SdkInterface.MSG_TYPE_DOWNLOAD_PROGRESS;
				mHandler.sendMessage(msg);
			}else {
				// A new connection is needed because getContentLength has already connected the
				// first one, and request properties can't be set after connecting.
				conn = url.openConnection();
				conn.setAllowUserInteraction(true);
				int nRead = 0;
				byte[] buf = new byte[BUFFER_SIZE];
	
				// HTTP byte ranges are inclusive, so this end is one past the last byte; servers
				// treat an end past the resource as its last byte. A start of 1000 and a size of
				// 5000 give "bytes=1000-5000", which is 4000 bytes.
				conn.setRequestProperty("Range", "bytes=" + mStartPos + "-" + mFileSize);
				File file = new File(mFileName);
				fos = new RandomAccessFile(file,"rw");
				// Seeking leaves the bytes before mStartPos as they are; only the rest is written.
				fos.seek(mStartPos);
	
				bis = new BufferedInputStream(conn.getInputStream());
				while (mCurPosition < mFileSize) {
					nRead = bis.read(buf, 0, BUFFER_SIZE);
					// A stream that ends early leaves the loop without an error message, and the
					// last progress message then has arg1 below arg2.
					if(nRead == -1) break;
					
					fos.write(buf, 0, nRead);
					
					// Clamps progress to the total so that arg1 never exceeds arg2.
					if(mCurPosition + nRead > mFileSize) {
						mCurPosition = mFileSize;
					}else {
						mCurPosition = mCurPosition + nRead;
					}
	
					Message msg = new Message();
					msg.arg1 = mCurPosition;
					msg.arg2 = mFileSize;
					msg.what = SdkInterface.MSG_TYPE_DOWNLOAD_PROGRESS;
					mHandler.sendMessage(msg);
				}
				bis.close();
				fos.close();
			}
		}catch (Exception e) {
			Log.d(TAG,"Exception:" + e.getMessage());
			try {
				if(bis != null) bis.close();
			}catch (Exception ex) {
			}
			try {
				if(fos != null) fos.close();
			}catch (Exception ex) {
			}
			
			// arg1 holds the bytes reached so far.
			Message msg = new Message();
			msg.arg1 = mCurPosition;
			msg.arg2 = mFileSize;
			msg.what = SdkInterface.MSG_TYPE_DOWNLOAD_ERROR;
			mHandler.sendMessage(msg);
		}
	}
	
	public int getFileSize() {
		return mFileSize;
	}
	
	public int getCurDownloadPosition() {
		return mCurPosition;
	}
}
