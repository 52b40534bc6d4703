package com.zenlelor.autovelox_project;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlelor.autovelox_project.util.MyFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start under Robolectric, the way a phone runs it: SplashScreen launched, the service
 * created and connected by the host, the GPS fixes of the route file (-Droute=, lines of
 * lat,lng,speed km/h,bearing, one a second) fed to the location manager, and what the screen shows
 * printed each time it changes. Run with: mvn -q test -Dtest=Start -Droute=stubs/route.csv
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private String shown = "";

	@Test
	public void run() throws Exception {
		Main main = AppHost.launch();
		show(main);
		String route = System.getProperty("route", "stubs/route.csv");
		List<String> lines = Files.readAllLines(Paths.get(route));
		for (String line : lines) {
			// Blank lines and lines starting with "#" are skipped.
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			// The fields are lat, lng, speed and bearing, in that order, trimmed of spaces.
			String[] f = line.split(",");
			AppHost.fix(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), Float.parseFloat(f[2].trim()), Float.parseFloat(f[3].trim()));
			// One second of looper time passes between positions, matching the route's pace.
			AppHost.idle(1000);
			show(main);
		}
	}

	/** Prints the screen on top: its id and the texts it shows, when they changed. */
	private void show(Main main) {
		int id = MyFragmentActivity.getLastFragmentID();
		Fragment f = main.getFragmentByID(id);
		StringBuilder sb = new StringBuilder("[screen ").append(f == null ? "?" : f.getClass().getSimpleName()).append("]");
		if (f != null && f.getView() != null)
			texts(f.getView(), sb);
		// The screen is printed only when it changed, so identical states print once.
		if (!sb.toString().equals(shown)) {
			shown = sb.toString();
			System.out.println(shown);
		}
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden view and everything inside it are left out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// A view with no id prints its text without a name.
			sb.append(" | ").append(v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()) + "=")
					.append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
