package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

/**
 * Stand-in for a ShareSDK share target. isClientValid asks the package manager whether the
 * target app is installed; share hands title, text, url and image to that app with an
 * ACTION_SEND intent and reports the outcome to the listener on the main thread: onComplete
 * once the app took the share, onError when the app is missing or refuses the intent.
 */
public abstract class Platform {

	public static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;

	public abstract String getName();

	/** Package of the app this platform shares through. */
	protected abstract String getClientPackage();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isClientValid() {
		Context context = ShareSDK.getContext();
		if (context == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(getClientPackage(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void share(ShareParams params) {
		Throwable error = null;
		if (!isClientValid()) {
			error = new IllegalStateException(getName() + " client is not installed");
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(getClientPackage());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String text = params.text;
			if (params.url != null && params.url.length() > 0 && (text == null || !text.contains(params.url))) {
				text = (text == null ? "" : text + " ") + params.url;
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			if (params.imagePath != null && params.imagePath.length() > 0) {
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.imagePath)));
			} else {
				intent.setType("text/plain");
			}
			try {
				ShareSDK.getContext().startActivity(intent);
			} catch (Exception e) {
				error = e;
			}
		}
		report(error);
	}

	private void report(final Throwable error) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					l.onError(Platform.this, ACTION_SHARE, error);
				} else {
					l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}

	/**
	 * What is shared. shareType 2 is an image or text share, 4 a web page.
	 */
	public static class ShareParams {
		int shareType;
		String title;
		String titleUrl;
		String text;
		String imagePath;
		String imageUrl;
		String url;
		String comment;
		String site;
		String siteUrl;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}
	}
}
