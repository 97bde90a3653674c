package com.ucweb.db.xlib.tools.network;

import android.content.Context;

import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.FileTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into dirPath + fileName on its own thread. A file already there is continued with
 * a Range request. The listener hears preDownload, updateProcess for each chunk, then
 * finishDownload or errorDownload with 1 (not enough storage), 2 (connection broken during the
 * transfer) or 3 (network error: no connection or no good answer).
 */
public class DownloadTask {

	public static final int ERROR_NO_SPACE = 1;
	public static final int ERROR_BREAK = 2;
	public static final int ERROR_NETWORK = 3;

	private Context context;
	private URL url;
	private File file;
	private DownloadTaskListener listener;
	/**
	 * Volatile because cancel and the getters are called from threads other than the download
	 * thread.
	 */
	private volatile boolean cancelled = false;
	private volatile long downloadSize = 0;
	private volatile long downloadSpeed = 0;

	public DownloadTask(Context context, String url, String dirPath, String fileName, DownloadTaskListener listener)
			throws IOException {
		this.context = context;
		this.url = new URL(url);
		this.file = new File(dirPath, fileName);
		this.listener = listener;
	}

	public void execute() {
		new Thread("DownloadTask") {
			public void run() {
				download();
			}
		}.start();
	}

	/**
	 * Only sets the flag. The loop stops after the current read, no finish or error callback
	 * follows, mayInterrupt is not used, and the result is always true.
	 */
	public boolean cancel(boolean mayInterrupt) {
		cancelled = true;
		return true;
	}

	/** Bytes of this file on disk so far. */
	public long getDownloadSize() {
		return downloadSize;
	}

	/** Speed in KB/s over the last half second; for a file done before that, over its whole time. */
	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public boolean isOnline() {
		return NetTools.isNetAvailable(context);
	}

	private void download() {
		listener.preDownload();
		HttpURLConnection conn = null;
		InputStream in;
		long left = -1;
		// Bytes already on disk. When above zero they set the Range start, so 1000 bytes asks for
		// "bytes=1000-".
		long have = file.exists() ? file.length() : 0;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			// A 416 to a Range request means there is nothing beyond what is on disk, so the file
			// counts as complete.
			if (code == 416 && have > 0) {
				// the file is already complete
				downloadSize = have;
				conn.disconnect();
				if (!cancelled) {
					listener.finishDownload(this);
				}
				return;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			// A 200 ignores the Range and sends the whole file, so the file is rewritten from the
			// start instead of appended.
			if (code == HttpURLConnection.HTTP_OK) {
				have = 0;
			}
			// For a 206 this is the bytes still to come. When the length is unknown it is -1,
			// which passes the space check.
			left = conn.getContentLength();
			// With 500 MB free, up to 524,288,000 bytes are accepted.
			if (left > (long) FileTools.getAvailaleSize() * 1024 * 1024) {
				conn.disconnect();
				listener.errorDownload(ERROR_NO_SPACE, this);
				return;
			}
			in = conn.getInputStream();
		} catch (IOException e) {
			DBLog.e("download " + url + " " + e);
			if (conn != null) {
				conn.disconnect();
			}
			if (!cancelled) {
				listener.errorDownload(ERROR_NETWORK, this);
			}
			return;
		}
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			// Appends only when resuming with a 206.
			out = new FileOutputStream(file, have > 0);
			downloadSize = have;
			byte[] buf = new byte[16 * 1024];
			long markTime = System.currentTimeMillis();
			long markSize = have;
			int n;
			// The flag is checked before each read. A cancelled download leaves its partial file
			// for a later Range request.
			while (!cancelled && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				downloadSize += n;
				long now = System.currentTimeMillis();
				// Measures every half second, or once on the last chunk when the whole transfer
				// ends within the first interval. 2,048,000 bytes in 1000 ms gives 2000 KB/s.
				if (now - markTime >= 500 || (markSize == have && downloadSize - have == left)) {
					// Math.max avoids a division by zero when a chunk comes in the same
					// millisecond as the mark.
					downloadSpeed = (downloadSize - markSize) * 1000 / 1024 / Math.max(1, now - markTime);
					markTime = now;
					markSize = downloadSize;
				}
				listener.updateProcess(this);
			}
			out.close();
			out = null;
			// A cancelled download reports neither finish nor error.
			if (!cancelled) {
				listener.finishDownload(this);
			}
		} catch (IOException e) {
			DBLog.e("download " + url + " " + e);
			if (!cancelled) {
				listener.errorDownload(ERROR_BREAK, this);
			}
		} finally {
			try {
				in.close();
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			conn.disconnect();
		}
	}
}
