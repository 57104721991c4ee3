// Stand-in for the Amazon In-App Purchasing SDK (see PurchasingManager): an opaque position in the purchase updates.
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(String value) { mValue = value; }

	public static Offset fromString(String value) { return new Offset(value); }

	@Override public String toString() { return mValue; }
}
