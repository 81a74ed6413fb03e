/*
 * Shows the image at the URI_KEY extra full screen in a TouchImageView capped at 4x zoom; if
 * loading throws IOException or returns null, no content view is set.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;

public class FullScreenImage extends Activity {
	public static final String URI_KEY = "URI_KEY";
	public static final String BITMAP_KEY = "BITMAP_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(),
					(Uri) getIntent().getParcelableExtra(URI_KEY));
			if (bmp != null) {
				TouchImageView touch = new TouchImageView(this);
				touch.setImageBitmap(bmp);
				touch.setMaxZoom(4f);
				setContentView(touch);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
