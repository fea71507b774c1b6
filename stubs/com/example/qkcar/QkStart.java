package com.example.qkcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches QkApp under Robolectric, the Android host here, with the scooter stand-in in
 * range, builds each activity the app itself starts and prints each screen's texts, until the app
 * waits for the user. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class QkStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ScooterStandIn scooter = new ScooterStandIn(app, "00:11:22:33:44:55", "123456");
		Robolectric.buildActivity(QkApp.class).setup();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				System.out.println("== (system) " + next.getAction());
				continue;
			}
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			scooter.advertise();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + screen.getSimpleName());
			print(activity.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++)
				System.out.println(list.getItemAtPosition(i));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
