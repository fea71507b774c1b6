/*
 * Keeps one AppManager for the process, created on first use, and pushes each activity that calls
 * addActivity onto its stack; entries are only ever added.
 */
package com.example.qkcar;

import android.app.Activity;

import java.util.Stack;

/**
 * The app's activity stack: every screen adds itself in onCreate.
 */
public class AppManager {
	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}
}
