package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenlelor.autovelox_project.fragments.Home;
import com.zenlelor.autovelox_project.util.MyFragmentActivity;
import com.zenlelor.autovelox_project.util.Utils;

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
		assertTrue(home.isShown());
	}

	@Test
	public void md5IsLowercaseHexOf32Characters() {
		// the server checks PRIC and RTK against this form
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5("a"));
		assertEquals("0a35e149dbbb2d10d744bf675c7744b1", Utils.md5("è"));
	}
}
