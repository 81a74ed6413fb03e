package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

/**
 * An ImageView kept square, which can show an image file cropped to its centre square.
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A fixed height (as in a list row) sets the side; otherwise the width does.
		int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? getMeasuredHeight() : getMeasuredWidth();
		setMeasuredDimension(side, side);
	}

	/**
	 * Shows the image in file (e.g. one from PLUtil.getCachedFile), decoded at the smallest
	 * power-of-two reduction that still covers the view (96dp before the view has a size) and
	 * cropped to its centre square. A file that does not decode leaves the view empty.
	 */
	public void setSquareImage(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int wanted = getHeight() > 0 ? getHeight() : (int) (96 * getResources().getDisplayMetrics().density);
		options.inSampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= wanted) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap != null) {
			int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		}
		setImageBitmap(bitmap);
	}
}
