package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StubServer;

/** Crash reports (ACRA and MyReportSender.sendCustomLog) reach the server as user-sendReport. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void appCrashIsReportedByAcra() throws Exception {
		RegistrationTest.launch();
		StubServer server = StubServer.start();
		// The runtime's handler that ACRA hands the crash on to after reporting (on a phone it ends the process).
		List<Throwable> ended = new CopyOnWriteArrayList<Throwable>();
		// The private field is replaced by reflection. The crash is recorded in the list instead
		// of ending the process, so the test run survives it.
		Field runtime = ErrorReporter.class.getDeclaredField("mDfltExceptionHandler");
		runtime.setAccessible(true);
		runtime.set(ACRA.getErrorReporter(), (Thread.UncaughtExceptionHandler) (t, e) -> ended.add(e));

		try { // a push without a type makes the receiver throw on the main thread, which the runtime dispatches
			PushTest.push(null, "sin tipo");
		} catch (RuntimeException e) {
			// Here the exception reaches this caller instead of the thread's handler. Handing it
			// to the default handler plays the runtime's part.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}
		// ACRA hands the crash on only after reporting, so the report is expected on the server
		// once this list fills.
		RegistrationTest.waitFor(() -> !ended.isEmpty());

		assertEquals(1, server.reports().size());
		Map<String, String> report = server.reports().get(0);
		assertEquals("ACRA", report.get("TAG"));
		assertEquals("618", report.get("AppVersion"));
		assertTrue(report.get("Log").startsWith("java.lang.NumberFormatException"));
		assertTrue(report.get("Log").contains("at com.zenlelor.autovelox_project.gcm.GcmCustomization.sendNotification("));
	}

	@Test
	public void databaseFailureInTheServiceIsLogged() throws Exception {
		StubServer.start().reset();
		// the camera database's path taken by a directory: the service cannot open it
		File db = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases/" + ProjectConsts.DATABASE_NAME);
		// mkdirs returns false if the path already exists. A true result means the database path
		// is now a directory the service cannot open.
		assertTrue(new File(db, "x").mkdirs());
		AppHost.launch();

		StubServer server = StubServer.start();
		RegistrationTest.waitFor(() -> !server.reports().isEmpty());
		Map<String, String> report = server.reports().get(0);
		assertEquals("dbadapter_init_in_coreservice", report.get("TAG"));
		assertEquals("1", report.get("Level"));
		assertTrue(report.get("Log").contains("at com.zenlelor.autovelox_project.CoreService.onCreate("));
	}
}
