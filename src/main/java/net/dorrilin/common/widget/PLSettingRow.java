/*
 * A vertical settings row that inflates a two-line layout with a divider into itself, fills both
 * lines and the divider's visibility from XML attributes, and greys both lines while disabled.
 * Every constructor ends in init, which finds the line views that setSettingName, setValue and
 * setEnabled then use.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import net.dorrilin.common.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class PLSettingRow extends LinearLayout {
	private TextView line1;
	private TextView line2;
	/**
	 * The lines' own colours, which enabling the row restores.
	 */
	private ColorStateList line1Colors, line2Colors;

	public PLSettingRow(Context context) {
		this(context, (AttributeSet) null);
	}

	/**
	 * Builds the row without XML attributes, so both lines start empty and the divider shows, then
	 * puts the name on the first line.
	 */
	public PLSettingRow(Context context, String settingName) {
		this(context, (AttributeSet) null);

		setSettingName(settingName);
	}

	public PLSettingRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(getContext().obtainStyledAttributes(attrs, R.styleable.PLSettingRow));
	}

	public PLSettingRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(getContext().obtainStyledAttributes(attrs, R.styleable.PLSettingRow));
	}

	private void init(TypedArray attrs) {
		setOrientation(VERTICAL);

		// The inflated layout is attached directly to this row, so the findViewById calls below
		// search its lines and divider.
		LayoutInflater.from(getContext()).inflate(R.layout.setting_row, this, true);

		this.line1 = (TextView)findViewById(R.id.line1);
		this.line2 = (TextView)findViewById(R.id.line2);
		// These colours are taken before any colour change, so they are the layout's own colours
		// that setEnabled restores.
		this.line1Colors = line1.getTextColors();
		this.line2Colors = line2.getTextColors();

		line1.setText(attrs.getText(R.styleable.PLSettingRow_line1Text));
		line2.setText(attrs.getText(R.styleable.PLSettingRow_line2Text));
		// The divider stays visible unless the attribute is explicitly false.
		if (!attrs.getBoolean(R.styleable.PLSettingRow_showDivider, true))
			findViewById(R.id.divider).setVisibility(View.GONE);

		// Nothing reads the styled attributes after this point.
		attrs.recycle();
	}

	public void setSettingName(String name) {
		this.line1.setText(name);
	}

	public void setValue(String value) {
		this.line2.setText(value);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Only direct children are changed; their own descendants keep whatever enabled state they
		// had.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}

		// Disabling greys both lines with the disabled foreground colour, and enabling restores
		// their own colours.
		if (!isEnabled()) {
			int color = getContext().getResources().getColor(R.color.bright_foreground_light_disabled);

			line1.setTextColor(color);
			line2.setTextColor(color);
		} else {
			line1.setTextColor(line1Colors);
			line2.setTextColor(line2Colors);
		}
	}
}
