/*
 * Holders for a list row's views: two text lines, plus a subclass that adds a square image.
 */
package net.dorrilin.common;

import net.dorrilin.common.widget.SquareImageView;

import org.holoeverywhere.widget.TextView;

public abstract class ViewHolder {
	public static class TwoLineRow {
		public TextView line1;
		public TextView line2;
	}

	public static class TwoLineRowWithImage extends TwoLineRow {
		public SquareImageView image;
	}
}
