// Play Games stand-in (no registry serves it): only what GameCenter calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
