/*
 * A list fragment that inflates the shared list layout and lets callers set empty text, loading
 * state and loading text before or after its view exists. Before onCreateView these values are
 * stored in fields, and onCreateView applies them to the new view; after that they go straight to
 * the view. List clicks go to an optional listener, or to the default handling if none is set.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Base Fragment with enhancements.
 */
public class PLListFragment extends ListFragment {
	/**
	 * Empty text waiting for onCreateView; set only while emptyView is still null.
	 */
	private String emptyText;
	private TextView emptyView;
	private AdapterView.OnItemClickListener listener;
	private AdapterView.OnItemClickListener _onItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
															long id) {
				PLListFragment.this
					.onListItemClick((ListView) adapterView, view, position, id);
			}
		};
	private String loadingString;
	/**
	 * The last requested loading state, which onCreateView reads so that a showLoading call made
	 * before the view exists still picks the right switcher child.
	 */
	private boolean loading = false;

	@Override
	public void setEmptyText(CharSequence text) {
		// emptyView is assigned in onCreateView. Before that the text is just stored here. A null
		// text throws on toString().
		if (this.emptyView != null) {
			this.emptyView.setText(text);
		} else {
			this.emptyText = text.toString();
		}
	}

	public void setEmptyText(int resid) {
		if (this.emptyView != null) {
			this.emptyView.setText(resid);
		} else {
			// Resolved at once through the application context, so it works even if the fragment
			// is not attached yet.
			this.emptyText = PLApplication.getContext().getString(resid);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
														Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list, container, false);
		if (this.loading) {
			((ViewSwitcher)v.findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_LOADING);
		} else {
			((ViewSwitcher)v.findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
		}
		// Assigned before the stored text is applied, so the setEmptyText call below takes the
		// view branch instead of storing the text again.
		this.emptyView = (TextView)v.findViewById(android.R.id.empty);
		if (this.emptyText != null) {
			this.setEmptyText(emptyText);
		}
		// Non-null only when setLoadingText was called while there was no view.
		if (this.loadingString != null) {
			TextView lt = (TextView)v.findViewById(R.id.loadingText);
			lt.setText(this.loadingString);
		}
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A listener set through setListener replaces the default click handling entirely; super
		// is not called then.
		if (this.listener != null) {
			this.listener.onItemClick(l, v, position, id);
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}

	public void setListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public TextView getEmptyView() {
		// Stays null until onCreateView has run.
		return this.emptyView;
	}

	public void showLoading(boolean loading) {
		// Stored even when a view exists, so a view rebuilt later by onCreateView shows the same
		// state.
		this.loading = loading;
		if (this.getView() != null) {
			if (loading) {
				((ViewSwitcher)this.getView().findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_LOADING);
			} else {
				((ViewSwitcher)this.getView().findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
			}
		}
	}

	public void setLoadingText(String text) {
		// Text is kept in loadingString only while there is no view; once the view exists it is
		// written straight to R.id.loadingText, if present.
		if (this.getView() == null) {
			this.loadingString = text;
		} else {
			TextView lt = (TextView)this.getView().findViewById(R.id.loadingText);
			if (lt != null) {
				lt.setText(text);
			}
		}
	}

}
