/*
 * A plain holder whose public fields AddressThread fills before posting it; the integer
 * coordinates are micro-degrees, so 37.5 degrees is stored as 37500000.
 */
package com.melbetro.saferi;

/**
 * The result of an address lookup: what AddressThread posts as Message.obj (what 10, arg1 = the
 * caller's index) to the map screens and MonitorActivity.
 */
public class AddressRequest {
	public String address = "";	// the address text, or the coordinates when the lookup failed
	public byte mode = 0;		// engine asked for: 1 Google, 2 Kakao, 3 Naver
	public String log = "";		// error text, "" when the lookup succeeded
	public int status = 0;		// 0 found, -1 failed (not queued for the server)
	public int accuracy = 0;	// accuracy of the position in metres, as given
	public int longitude = 0;	// degrees x 1e6
	public int latitude = 0;	// degrees x 1e6
}
