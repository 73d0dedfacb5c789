package com.melbetro.saferi;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Tests' server: the stand-in on a free loopback port, and the app's settings pointed at it. */
public class TestServer {
	static StandInServer server;

	/** Starts the stand-in once per test JVM and points the app at it. */
	public static StandInServer start(Context context) throws Exception {
		if (server == null) {
			server = new StandInServer(0, new app.device.DeviceInfo(context).encodedValue);
			server.start();
		}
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
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** A plain server socket on a loopback port that the app's short port setting holds, for a test that speaks raw bytes to the app. */
	public static ServerSocket rawServer() throws Exception {
		for (int i = 0; ; i++)
			try {
				ServerSocket s = new ServerSocket(20000 + new Random().nextInt(12768), 1, InetAddress.getByName("127.0.0.1"));
				s.setSoTimeout(10000);
				return s;
			} catch (IOException e) {
				if (i > 50) throw e;
			}
	}
}
