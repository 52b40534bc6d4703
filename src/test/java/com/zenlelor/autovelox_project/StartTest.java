/*
 * Checks the launch path: the app must open on screen 1, which is a Home fragment, with its
 * valueVistantanea view visible and the whole Home view shown.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenlelor.autovelox_project.fragments.Home;
import com.zenlelor.autovelox_project.util.MyFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHomeWithItsSpeedPanel() {
		Main main = AppHost.launch();

		assertEquals(1, MyFragmentActivity.getLastFragmentID());
		assertTrue(main.getFragmentByID(1) instanceof Home);
		View home = main.getFragmentByID(1).getView();
		assertEquals(View.VISIBLE, home.findViewById(R.id.valueVistantanea).getVisibility());
		// isShown also requires every ancestor to be visible, so this also rules out a Home hidden
		// behind another screen.
		assertTrue(home.isShown());
	}
}
