/*
 * Builds a popup menu: each addOption appends a row with a label, an icon and a click listener,
 * and create wraps the rows in a PopupWindow sized to its content.
 */
package net.dorrilin.rowland;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.holoeverywhere.widget.TextView;

public class MenuBuilder {
  ViewGroup layout;
  
  public MenuBuilder() {
    // Every row is added to this one container.
    layout = (ViewGroup)PLUtil.GetInflater().inflate(R.layout.action_menu, null);
  }
  
  public MenuBuilder addOption(String label, int icon, View.OnClickListener clickListener) {
    View v = PLUtil.GetInflater().inflate(R.layout.action_menu_row, layout, false);
    ((TextView)v.findViewById(R.id.ab_menu_label)).setText(label);
    ((ImageView)v.findViewById(R.id.ab_menu_icon)).setImageResource(icon);
    
    v.setOnClickListener(clickListener);
    layout.addView(v);
    
    // Returns this so calls can be chained.
    return this;
  }
  
  public PopupWindow create() {
    return new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
