/*
 * A search view whose query text and hint show in white, with the hint taken from the app's search
 * string. The inner text field is looked up by its library id after the parent builds it.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

import com.actionbarsherlock.widget.SearchView;

import net.dorrilin.common.R;

public class PLSearchView extends SearchView
{
	public PLSearchView(Context context)
	{
		this(context, null);
	}
	
	public PLSearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		EditText searchField = (EditText) findViewById(R.id.abs__search_src_text);
		searchField.setHintTextColor(Color.WHITE);
		searchField.setTextColor(Color.WHITE);
		setQueryHint(context.getString(R.string.search));
	}
}
