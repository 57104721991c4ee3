// Facebook SDK 3 stand-in (no registry serves it): only what FacebookManager calls.
package com.facebook;

public enum SessionState {
	OPENED,
	CLOSED,
}
