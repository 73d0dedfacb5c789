/*
 * Appends a log reader's collected text to the log view on the main thread.
 */
package com.melbetro.saferi;

class AppendLineTask implements Runnable  {
	final LogReader reader;
	AppendLineTask(LogReader reader) { this.reader = reader; }
	public void run() {	reader.activity.logView.append(reader.text); }
}
