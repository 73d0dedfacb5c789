/*
 * Runs one StandInServer per test JVM on a loopback port and writes its address into the app's
 * settings, and idleUntil pumps the Robolectric main looper while replies arrive on other threads.
 * rawServer and splitFrameThenCancel let a test play the server itself, byte by byte.
 */
package com.melbetro.saferi;

import android.content.Context;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Tests' server: the stand-in on a free loopback port, and the app's settings pointed at it. */
public class TestServer {
	static StandInServer server;

	/** Starts the stand-in once per test JVM and points the app at it. */
	public static StandInServer start(Context context) throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port, which getPort then reports.
			server = new StandInServer(0, new app.device.DeviceInfo(context).encKey);
			server.start();
		}
		// Runs on every call, so each test's settings point at the server even when it was started
		// earlier.
		pointApp(context, "127.0.0.1", server.getPort());
		return server;
	}

	/** Writes the server setting (SVRIP, SVRPORT) as the developer screens do, creating the settings on a new install. */
	public static ConfigStore pointApp(Context context, String host, int port) {
		ConfigStore config = new ConfigStore(context);
		if (config.loadConfig() == -99) config.saveAll();
		config.upsertConfig(new String[]{"SVRIP", "SVRPORT"}, new String[]{host, Integer.toString(port)});
		config.loadConfig();
		return config;
	}

	/** Runs the main looper until the condition holds: replies from the server come back on other threads. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds, 25 ms apart, so the wait lasts about 10 s.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// A last idle runs whatever arrived during the final sleep before the condition is read.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** A plain server socket on a loopback port that the app's short port setting holds, for a test that speaks raw bytes to the app. */
	public static ServerSocket rawServer() throws Exception {
		for (int i = 0; ; i++)
			try {
				// Ports 20000 to 32767 fit a signed short. A busy port draws again, up to 52
				// tries, and then the IOException is thrown.
				ServerSocket s = new ServerSocket(20000 + new Random().nextInt(12768), 1, InetAddress.getByName("127.0.0.1"));
				s.setSoTimeout(10000);
				return s;
			} catch (IOException e) {
				if (i > 50) throw e;
			}
	}

	/** On a raw server: takes the app's first packet (so many bytes), sends an empty text frame in two parts, checks the answer, then cancels and checks that the app closed the link. */
	public static void splitFrameThenCancel(ServerSocket raw, int firstPacket, Runnable cancel) throws Exception {
		raw.setSoTimeout(10000);
		try (Socket s = raw.accept()) {
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readFully(new byte[firstPacket]);
			byte[] frame = new byte[16];
			frame[0] = 4;	// a text frame without text
			OutputStream out = s.getOutputStream();
			// Seven bytes, a 300 ms pause, then nine, so the app must join one frame from two
			// reads.
			out.write(frame, 0, 7);
			out.flush();
			Thread.sleep(300);
			out.write(frame, 7, 9);
			out.flush();
			in.readFully(frame);
			assertEquals(2, frame[0]);
			cancel.run();
			// -1 means the app closed its end after the cancel.
			assertEquals(-1, in.read());
		}
	}
}
