package net.dorrilin.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms it with a pinch (from the fitted size up to
 * the max zoom) and pans it with a drag.
 */
public class TouchImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private float maxZoom = 3f;
	// Current scale relative to the fitted image
	private float zoom = 1f;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is clamped so that zoom stays between 1 and maxZoom.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Fits the whole image in the view, centred, and resets the zoom.
		Drawable d = getDrawable();
		if (d != null) {
			float scale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
			matrix.setScale(scale, scale);
			zoom = 1f;
			keepInView();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// One finger drags; during a pinch the detector moves the image.
				if (!scaleDetector.isInProgress()) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					keepInView();
				}
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The drag goes on from the finger that stays down, without a jump.
				int index = event.getActionIndex() == 0 ? 1 : 0;
				last.set(event.getX(index), event.getY(index));
				break;
		}
		return true;
	}

	/**
	 * Shifts the image so that a side smaller than the view is centred and a larger side leaves no
	 * gap at either edge, then applies the matrix.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(bounds);
		matrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, float size) {
		if (end - start <= size) {
			return (size - start - end) / 2;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
