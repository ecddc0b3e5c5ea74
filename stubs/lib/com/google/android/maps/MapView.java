// Stand-in for com.google.android.maps.MapView (Google Maps v1 add-on): a ViewGroup without map tiles. It
// keeps a centre and zoom level, draws its overlays in list order, hands taps to them, projects with
// Web-Mercator and places children with MapView.LayoutParams at their geo point.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	// Pixels of the whole world at zoom level 0, as for 256-pixel tiles.
	private static final double TILE_SIZE = 256;

	// Callers add overlays from background threads while the view draws.
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	volatile GeoPoint center = new GeoPoint(0, 0);
	volatile int zoomLevel = 1;
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	/** The stand-in has no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** The stand-in has no tiles, so there is no satellite view either. */
	public void setSatellite(boolean on) {
	}

	void moveTo(GeoPoint newCenter, int newZoomLevel) {
		center = newCenter;
		zoomLevel = newZoomLevel;
		requestLayout();
		postInvalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
				// The overlay drawn last lies on top and gets the tap first.
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this)) {
						break;
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point at = projection.toPixels(params.point, new Point());
				x = at.x;
				y = at.y;
				if (params.alignment == LayoutParams.BOTTOM_CENTER) {
					x -= child.getMeasuredWidth() / 2;
					y -= child.getMeasuredHeight();
				}
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	/** Places a child view at a geo point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	/** Web-Mercator on the view's current size, centre and zoom level. */
	private class MercatorProjection implements Projection {

		public Point toPixels(GeoPoint in, Point out) {
			double worldSize = TILE_SIZE * Math.pow(2, zoomLevel);
			GeoPoint mid = center;
			out.x = (int) Math.round(worldX(in, worldSize) - worldX(mid, worldSize) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in, worldSize) - worldY(mid, worldSize) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double worldSize = TILE_SIZE * Math.pow(2, zoomLevel);
			GeoPoint mid = center;
			double wx = worldX(mid, worldSize) + x - getWidth() / 2.0;
			double wy = worldY(mid, worldSize) + y - getHeight() / 2.0;
			double longitude = wx / worldSize * 360 - 180;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}

		private double worldX(GeoPoint p, double worldSize) {
			return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
		}

		private double worldY(GeoPoint p, double worldSize) {
			double sinLatitude = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
			return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * worldSize;
		}
	}
}
