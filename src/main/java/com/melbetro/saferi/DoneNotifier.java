/*
 * Shows a short "Done." toast on the main thread when a log reader ends.
 */
package com.melbetro.saferi;

import android.widget.Toast;

class DoneNotifier implements Runnable {
	final LogReader reader;
	DoneNotifier(LogReader reader) { this.reader = reader; }
	public void run() {	Toast.makeText(reader.activity.context, "Done.", Toast.LENGTH_SHORT).show(); }
}
