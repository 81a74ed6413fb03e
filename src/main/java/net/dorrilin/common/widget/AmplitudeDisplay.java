/*
 * Draws a red ring whose thickness follows the latest volume value sent by local broadcast. The
 * view listens only while attached to a window. Each broadcast stores the new value and asks for a
 * redraw. onDraw paints a full red disc, then covers its centre with a background-coloured disc,
 * leaving a ring.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.SurfaceView;

import net.dorrilin.common.R;

public class AmplitudeDisplay extends SurfaceView
{
	private static final int LAYOUT_WIDTH = android.R.attr.layout_width;
	private static IntentFilter VOLUME_UPDATE_FILTER = new IntentFilter("PL_VOLUME_UPDATE");

	/**
	 * Ring thickness in pixels. It is also the value used when a broadcast carries no volume
	 * extra.
	 */
	private float volume = 2;
	private BroadcastReceiver volumeUpdateReceiver = new VolumeUpdateReceiver();
	private Paint	redCircle = new Paint(Paint.ANTI_ALIAS_FLAG),
			mask;
	
	public AmplitudeDisplay(Context context)
	{
		this(context, null);
	}
	
	public AmplitudeDisplay(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AmplitudeDisplay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// A SurfaceView skips onDraw unless told that it draws.
		setWillNotDraw(false);
		redCircle.setColor(Color.RED);
		
		mask = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Must match the background behind the view, since the ring is made by painting over the
		// disc's centre.
		mask.setColor(context.getResources().getColor(R.color.abs__background_holo_light));
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Set up the Volume Update Receiver
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(volumeUpdateReceiver, VOLUME_UPDATE_FILTER);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Destroy the volume update receiver.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(volumeUpdateReceiver);
	}

	// Overridden methods

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Skipped until layout gives the view a width.
		if(getWidth() > 0)
		{
			// Draw the circle.
			int middleX = getWidth() / 2, middleY = getHeight() / 2;

			// The radius is half the width, so the disc fits a square view. Width 100 with volume
			// 2 gives an outer radius of 50 and a mask radius of 48, a 2-pixel ring.
			canvas.drawCircle(middleX, middleY, middleX, redCircle);
			int size = (int) (middleX - volume);
			canvas.drawCircle(middleX, middleY, size, mask);
		}
	}

	private class VolumeUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Redraws the ring with the new value.
			volume = intent.getFloatExtra("volume", 2);
			invalidate();
		}
	}
}
