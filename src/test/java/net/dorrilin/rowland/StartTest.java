package net.dorrilin.rowland;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import net.dorrilin.common.PLApplication;

import org.junit.BeforeClass;
import org.junit.Test;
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
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void startShowsTheDistrictChooser() throws Exception {
		// a fresh install: no district chosen by an earlier test of this JVM
		PLUtil.clearSettings();
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(PLApplication.getContext(), SplashScreen.class.getName());
		Activity screen = Host.follow(Host.start(launch));

		System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		for (String text : Host.texts(screen)) {
			System.out.println("  " + text);
		}
		Host.savePng(screen, "target/start.png");
		assertTrue(screen instanceof ChooseDistrict);
	}
}
