/*
 * Hosts shared widgets in a bare PLFragmentActivity under Robolectric with native graphics, so
 * drawing yields real pixels. The tests cover a list fragment's empty text set after its view
 * exists, the amplitude ring redrawn from a volume broadcast, and a settings row's text colours
 * across disabling and enabling.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.widget.AmplitudeDisplay;
import net.dorrilin.common.widget.PLSettingRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shared widgets that no screen of the app shows yet: the list fragment's empty text, the
 * amplitude ring, and a settings row disabled and enabled again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	private PLFragmentActivity activity;

	/**
	 * Builds a fresh activity for each test and takes it through setup, so its content view exists
	 * before widgets are added to it.
	 */
	@Before
	public void host() {
		activity = Robolectric.buildActivity(PLFragmentActivity.class).setup().get();
	}

	@Test
	public void listFragmentShowsEmptyTextSetAfterItsViewExists() {
		PLListFragment list = new PLListFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		// Runs the commit at once so the fragment's view exists; setEmptyText is called only
		// afterwards, which is the case under test.
		activity.getSupportFragmentManager().executePendingTransactions();
		list.setEmptyText("No organizations");
		assertEquals("No organizations", ((TextView) list.getView().findViewById(android.R.id.empty)).getText().toString());
	}

	@Test
	public void amplitudeRingIsDrawnAndRedrawnForANewVolume() {
		AmplitudeDisplay ring = new AmplitudeDisplay(activity);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(ring, 200, 200);
		// Measures and lays out by hand so the ring has its 200 by 200 size before the broadcast
		// arrives and before it is drawn.
		content.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 200, 200);

		// Resets the invalidation flag so that only the volume broadcast can set it again.
		shadowOf(ring).clearWasInvalidated();
		// The ring is reached through the local broadcast manager with PL_VOLUME_UPDATE and a
		// float volume extra; delivery needs the main looper idled.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("PL_VOLUME_UPDATE").putExtra("volume", 30f));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ring).wasInvalidated());
		// The content is drawn into a 200 by 200 bitmap so single pixels of the ring can be read.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(bitmap));
		// a 30 px ring: 15 px below its top edge
		assertEquals(Color.RED, bitmap.getPixel(100, 15));
	}

	@Test
	public void settingRowEnabledAgainGetsItsColoursBack() {
		// A row labelled Type, whose name and value texts are found by the ids line1 and line2.
		PLSettingRow row = new PLSettingRow(activity, "Type");
		TextView name = (TextView) row.findViewById(R.id.line1);
		TextView value = (TextView) row.findViewById(R.id.line2);
		int nameColour = name.getCurrentTextColor(), valueColour = value.getCurrentTextColor();
		// Disabling must change the name's colour, and enabling must restore both lines to the
		// colours they had when built.
		row.setEnabled(false);
		assertNotEquals(nameColour, name.getCurrentTextColor());
		row.setEnabled(true);
		assertEquals(nameColour, name.getCurrentTextColor());
		assertEquals(valueColour, value.getCurrentTextColor());
	}
}
