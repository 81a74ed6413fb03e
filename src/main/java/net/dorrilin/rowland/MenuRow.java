/*
 * A menu row built in code: a label followed by a square icon, set in a horizontal row whose
 * height comes from R.dimen.ab_size.
 */
package net.dorrilin.rowland;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;

import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class MenuRow extends LinearLayout {
  public MenuRow(Context context, String label, int icon) {
    super(context);

    // set layout params
    int h = (int) getResources().getDimension(R.dimen.ab_size);
    // The row fills its parent's width and takes its height from R.dimen.ab_size.
    setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, h));
    
    // init textview
    TextView labelText = new TextView(context);
    labelText.setText(label);
    labelText.setTextAppearance(context, android.R.attr.textAppearanceSmall);
    // The same 5-unit value, passed through PLUtil.toDP, serves as the label's margin and the
    // icon's padding.
    int margin = PLUtil.toDP(5);
    android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL;
    params.setMargins(margin, margin, margin, margin);
    labelText.setLayoutParams(params);
    addView(labelText);
    
    // init image
    ImageView iconImage = new ImageView(context);
    iconImage.setImageResource(icon);
    iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The icon is a square as tall as the row, with its image scaled to fit inside the padding.
    params = new android.widget.LinearLayout.LayoutParams(h, h);
    params.gravity = Gravity.CENTER_VERTICAL;
    iconImage.setLayoutParams(params);
    iconImage.setPadding(margin, margin, margin, margin);
    addView(iconImage);
  }
}
