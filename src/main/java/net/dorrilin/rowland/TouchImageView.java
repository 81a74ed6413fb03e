package net.dorrilin.rowland;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pinch-zoom image view under this package's name, as rowland.PLUtil is for common.PLUtil.
 */
public class TouchImageView extends net.dorrilin.common.TouchImageView
{
    public TouchImageView(Context context)
    {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
