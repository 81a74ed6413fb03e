package net.dorrilin.common;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;

/**
 * Adapter over a flat list where items of the header class are section headers (view type 0,
 * disabled) and the rest are rows. base keeps the unfiltered rows for the filter and reset().
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PLArrayAdapter<H, I extends PLFilter.PLFilterable> extends ArrayAdapter<Object> {
	protected List base;
	protected PLFilter filter;
	protected Class<H> headerClass;

	public PLArrayAdapter(List items) {
		this(items, null, null);
	}

	public PLArrayAdapter(Class<H> headerClass, Class<I> itemClass) {
		this(new ArrayList(), headerClass, itemClass);
	}

	public PLArrayAdapter(List rows, Class<H> headerClass, Class<I> itemClass) {
		super(PLApplication.getContext(), 0, new ArrayList<Object>(rows));
		this.base = rows;
		this.headerClass = headerClass;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		return headerClass != null && headerClass.isInstance(item) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != 0;
	}

	@Override
	public void insert(Object object, int index) {
		base.add(index, object);
		super.insert(object, index);
	}

	@Override
	public PLFilter getFilter() {
		if (filter == null) {
			filter = new PLFilter(this, base, headerClass, null);
		}
		return filter;
	}

	/**
	 * Shows the unfiltered rows again.
	 */
	public void reset() {
		if (filter != null) {
			filter.currentQuery = null;
		}
		setNotifyOnChange(false);
		clear();
		addAll(base);
		notifyDataSetChanged();
	}
}
