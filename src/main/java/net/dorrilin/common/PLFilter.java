/*
 * Each query runs against the unfiltered list, not the adapter's current rows, so narrowing or
 * widening a query always starts from every row; publishResults then replaces the adapter's
 * contents. currentQuery keeps the last lowercased, trimmed query until the adapter's reset()
 * clears it.
 */
package net.dorrilin.common;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters an adapter's rows by word prefix: an item stays when each word of the query starts a word
 * of its filter string. A header stays just before its first matching item.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PLFilter extends Filter {
	protected PLArrayAdapter adapter;
	protected List list;
	protected Class headerClass;
	protected String currentQuery;

	public interface PLFilterable {
		public String getFilterString();
	}

	public PLFilter(PLArrayAdapter adapter, List list, Class headerClass, Class itemClass) {
		this.adapter = adapter;
		this.list = list;
		this.headerClass = headerClass;
	}

	public String getCurrentConstraint() {
		return currentQuery;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// Example: "  Ea " becomes "ea"; a null or blank query returns a copy of the whole list.
		String query = constraint == null ? "" : constraint.toString().toLowerCase().trim();
		currentQuery = query;
		List results = new ArrayList(list);

		if (query.length() > 0) {
			results = new ArrayList();
			Object header = null;
			for (Object o : list) {
				if (headerClass != null && headerClass.isInstance(o)) {
					header = o;
				} else if (o instanceof PLFilterable && matches(((PLFilterable) o).getFilterString(), query)) {
					if (header != null) {
						results.add(header);
						// Cleared so the header is added only once, however many items under it
						// match.
						header = null;
					}
					results.add(o);
				}
			}
		}

		FilterResults fr = new FilterResults();
		fr.values = results;
		fr.count = results.size();
		return fr;
	}

	private static boolean matches(String text, String query) {
		if (text == null) {
			return false;
		}
		String[] words = text.toLowerCase().split(" ");
		// Example: text "East High School" and query "hi ea" match, since "hi" starts "high" and
		// "ea" starts "east".
		for (String q : query.split("\\s+")) {
			boolean found = false;
			for (String w : words) {
				if (w.startsWith(q)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Notification is held off so clear and addAll show up as one change.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll((List) results.values);
		adapter.notifyDataSetChanged();
	}
}
