// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1 add-on): draws a marker per item and
// hands a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	// Replaced as a whole by populate(), which callers run on background threads.
	private volatile List<Item> items = new ArrayList<Item>();
	private volatile Item focus = null;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Makes the bottom centre of the marker its anchor (the geo point) and returns the same drawable. The
	 * size comes from the bounds already set, or from the intrinsic size when there are none.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getBounds().width();
		int height = marker.getBounds().height();
		if (width == 0 && height == 0) {
			width = marker.getIntrinsicWidth();
			height = marker.getIntrinsicHeight();
		}
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem(i). Touches no view. */
	protected final void populate() {
		List<Item> newItems = new ArrayList<Item>();
		int count = size();
		for (int i = 0; i < count; i++) {
			newItems.add(createItem(i));
		}
		items = newItems;
	}

	/** The focused item is drawn on top of the others. */
	public void setFocus(Item item) {
		focus = item;
	}

	/** Called when the marker of item index is tapped; true consumes the tap. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		List<Item> current = items;
		Item focused = focus;
		for (Item item : current) {
			if (item != focused) {
				drawItem(canvas, mapView, item);
			}
		}
		if (focused != null && current.contains(focused)) {
			drawItem(canvas, mapView, focused);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		List<Item> current = items;
		Point tap = mapView.getProjection().toPixels(p, new Point());
		// The last drawn marker lies on top, so it is hit first.
		for (int i = current.size() - 1; i >= 0; i--) {
			Point at = mapView.getProjection().toPixels(current.get(i).point, new Point());
			Rect bounds = markerOf(current.get(i)).getBounds();
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	private void drawItem(Canvas canvas, MapView mapView, Item item) {
		Point at = mapView.getProjection().toPixels(item.point, new Point());
		canvas.save();
		canvas.translate(at.x, at.y);
		markerOf(item).draw(canvas);
		canvas.restore();
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}
}
