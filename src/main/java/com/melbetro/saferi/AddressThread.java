/*
 * Runs one reverse-geocoding lookup off the UI thread: the constructor copies the engine and
 * position into a fresh AddressRequest, run fills in the address or the failure fields, and the
 * same object goes to the handler as the message. Each instance serves one lookup and sends one
 * message.
 */
package com.melbetro.saferi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;

import java.util.List;

/**
 * Reverse-geocodes one position with the platform's android.location.Geocoder, whichever map engine
 * is named, and posts Message what 10, arg1 = index, obj = AddressRequest.
 */
public class AddressThread extends Thread {
	private final Context context;
	private final Handler handler;
	private final int index;
	/**
	 * Filled on this thread and then handed whole to the handler's thread in the message.
	 */
	private final AddressRequest result = new AddressRequest();

	public AddressThread(Context context, Handler handler, byte engine, int index, int longitude, int latitude, int accuracy) {
		this.context = context;
		this.handler = handler;
		this.index = index;
		result.mode = engine;
		result.longitude = longitude;
		result.latitude = latitude;
		result.accuracy = accuracy;
	}

	@Override
	public void run() {
		try {
			if (!Geocoder.isPresent()) throw new Exception("geocoder not present");
			// Micro-degrees are divided by 1e6 to give degrees, and only one result is asked for.
			List<Address> list = new Geocoder(context).getFromLocation(result.latitude / 1E06, result.longitude / 1E06, 1);
			String text = "";
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				// All lines of the address are joined with single spaces.
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
					text += (i > 0 ? " " : "") + a.getAddressLine(i);
			}
			// An empty result counts as a failure, so the caller gets the coordinate text instead
			// of a blank.
			if (text.trim().equals("")) throw new Exception("no address found");
			result.address = text.trim();
		} catch (Exception e) {
			result.status = -1;
			result.log = "[AddressThread]" + e.toString();
			result.address = context.getString(R.string.monitor_txt_longitude) + ":" + result.longitude / 1E06 + "  "
					+ context.getString(R.string.monitor_txt_latitude) + ":" + result.latitude / 1E06;
		}
		// Sent both on success and on failure, so the caller always gets an answer for this index.
		handler.obtainMessage(10, index, 0, result).sendToTarget();
	}
}
