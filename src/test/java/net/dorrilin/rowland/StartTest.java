package net.dorrilin.rowland;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the launcher under its host, against the stand-in server. Prints the
 * screen it reaches and saves a PNG of it (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	@Test
	public void startShowsTheDistrictChooser() throws Exception {
		// a fresh install: no district chosen by an earlier test of this JVM
		PLUtil.clearSettings();
		Activity screen = Host.follow(Host.start(Host.launchIntent()));

		System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		for (String text : Host.texts(screen)) {
			System.out.println("  " + text);
		}
		new java.io.File("target").mkdirs();
		Host.savePng(screen, "target/start.png");
		assertTrue(screen instanceof ChooseDistrict);
	}
}
