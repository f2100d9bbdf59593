/*
 * Stand-in for the Facebook SDK 3.x, a sign-in service that is not served here: only the members
 * that CommentsActivity calls. See README.md.
 */
package com.facebook;

import java.io.File;
import java.io.FileNotFoundException;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/** A Graph request; with no Graph server here it answers with an error. */
public class Request {

	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	private Request(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Session and bitmap are ignored in this stub, unlike the SDK, which uploads the image.
	 */
	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(callback);
	}

	public static Request newUploadVideoRequest(Session session, File file, Callback callback)
			throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new Request(callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(new Response(null,
						new FacebookRequestError("No Graph server can be reached from here")));
			}
		});
	}
}
