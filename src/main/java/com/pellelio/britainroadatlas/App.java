package com.pellelio.britainroadatlas;

import android.app.Application;

public class App extends Application {
	boolean ready = false;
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
