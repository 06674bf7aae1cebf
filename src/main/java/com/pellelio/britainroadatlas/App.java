package com.pellelio.britainroadatlas;

import android.app.Application;

public class App extends Application {
	boolean ready = false;
	/** Set once the runtime permissions are granted (or not needed below API 23). */
	public boolean permissionsGranted = false;
	private static App instance;

	/**
	 * Returns null until Application.onCreate has run.
	 */
	public static synchronized App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

}
