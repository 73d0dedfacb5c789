package com.melbetro.saferi;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to Logs/<name>_yyyyMMdd.txt under the app's external files dir, one
 * file a day, so that a name sort in descending order puts the newest file first. SaferiApplication
 * writes through it; DevelLogActivity and LogReader list and read that folder.
 */
public class FileLogger {
	private final File logDir;
	private final String name;

	public FileLogger(Context context, String name) throws IOException {
		File base = context.getExternalFilesDir(null);
		if (base == null) throw new IOException("no external files dir");
		logDir = new File(base, "Logs");
		if (!logDir.isDirectory() && !logDir.mkdirs()) throw new IOException("cannot create " + logDir);
		this.name = name;
	}

	public synchronized void write(String text) throws IOException {
		Date now = new Date();
		File file = new File(logDir, name + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt");
		Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		try {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + text + "\n");
		} finally {
			out.close();
		}
	}
}
