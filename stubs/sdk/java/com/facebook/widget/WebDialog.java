// Facebook SDK 3 stand-in (no registry serves it): only what FacebookManager calls.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	static boolean sCancel;
	static int sRequests;

	/** Test control: the person cancels requests dialogs. */
	public static void setCancelled(boolean cancelled) {
		sCancel = cancelled;
	}

	public static void reset() {
		sCancel = false;
		sRequests = 0;
	}

	public static class RequestsDialogBuilder {
		final WebDialog mDialog = new WebDialog();

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			mDialog.mParams = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mDialog.mListener = listener;
			return this;
		}

		public WebDialog build() {
			return mDialog;
		}
	}

	Bundle mParams;
	OnCompleteListener mListener;

	/**
	 * No dialog appears in this stub: completion is posted to the main thread, with a counted
	 * request id only when "to" is set and not cancelled, and a null error.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			Bundle values = new Bundle();
			String to = mParams.getString("to");
			if (!sCancel && to != null && to.length() > 0)
				values.putString("request", String.valueOf(++sRequests));
			mListener.onComplete(values, null);
		});
	}
}
