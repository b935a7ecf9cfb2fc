/*
 * Builds the map markers that stand for a group of nearby items. createMarker merges the group's
 * counts through BikeMarkerFactory.summarize, judges freshness from the first item's category and
 * wraps the result in a BikeClusterMarker. Its ClusterIcon draws a red or green group bitmap under
 * the pie from BikePieDrawable. The two bitmaps live in static fields shared by all cluster icons,
 * and each draw stores back what drawIcon returns.
 */
package calvorix.android.alpha.marker;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.map.cluster.BaseClusterRenderer;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

import calvorix.android.alpha.R;

/**
 * This class renders a map marker to represent a summary of many
 * markers that are near to each other.
 *
 */
public class BikeClusterMarkerFactory extends android.alpha.core.map.cluster.ClusterMarkerFactory {

	private static Bitmap redIcon = null;

	private static Bitmap greenIcon = null;

	public BikeClusterMarkerFactory(int itemIcon, int selectedItemIcon) {
		super(itemIcon, selectedItemIcon);
	}

	@Override
	public BaseClusterRenderer.ClusterMarker createMarker(Context context, String xId, LatLng position, LatLngBounds bounds,
			int maxClusterSize, Category category, Collection<Item> subItems) {
		Object[] summary = BikeMarkerFactory.summarize(category, subItems);
		Category subCategory;
		// Only the first item's category decides freshness; with no category or an empty group the
		// marker counts as fresh.
		if (this.category == null || subItems.size() == 0) {
			subCategory = null;
		} else {
			subCategory = this.category.getCategory(subItems.iterator().next());
		}
		// Fresh means updated within the last 30 minutes; otherwise the icon is flagged stale.
		boolean fresh = subCategory == null || (System.currentTimeMillis() - subCategory.lastUpdate) < 30*60*1000;
		// Summary slots map as follows: label zZz and the work flag when every item is blocked,
		// extra from slot 7 (the current item id), up and down from slots 0 and 1, then paid,
		// visible, noData and favourite as showPlus, showOption, solid and highlighted.
		return new BikeClusterMarker(context, xId, position, bounds,
				((Integer)summary[2] == subItems.size() ? "zZz" : ""),
				(String)summary[7],
				(Integer)summary[0], (Integer)summary[1],
				(Integer)summary[2] == subItems.size(), !fresh,
				(Boolean)summary[4], (Boolean)summary[8], (Boolean)summary[5], (Boolean)summary[6]);
	}

	public class ClusterIcon extends BikeMarkerFactory.BikePieDrawable {
		
		/**
		 * Constructor.
		 */
		public ClusterIcon(Context context, int up, int down, boolean work, boolean stale, boolean showPlus, boolean showOption, boolean solid, boolean highlighted, String xId) {
			super(context, up, down, work, stale, showPlus, showOption, solid, highlighted, xId);
			greenPaint.setAlpha(255);
			greenPaint.setAlpha(255);
			
			this.positiveCount = up;
			this.negativeCount = down;
			
	        // Clusters use a fixed 14.5dp radius instead of the count-based radius of single
	        // markers.
	        this.radius = (int) (14.5 * context.getResources().getDisplayMetrics().density);
	        
	        // Unlike the parent, down of -1 or both counts zero give a full circle and there is no
	        // 30 degree minimum; e.g. up 3, down 1 gives 270, while up 1, down 0 gives 360.
	        this.sweepAngle = (negativeCount == -1 || (up == 0 && down == 0) ? 360 : (int) (up * 360f / (up + down)));
	        if (this.sweepAngle != 360 && down > 0) {
	        	this.sweepAngle = Math.min(this.sweepAngle, 360 - 30);
	        }
		}
		
		@Override
		public void draw(Canvas canvas) {
			
			// Red bitmap when the group is blocked or has no positive count, green only when more
			// than half the pie is positive.
			if (work || positiveCount == 0) {
				redIcon = BaseClusterRenderer.drawIcon(canvas, redIcon, R.drawable.group_red, context, 48, 48);
			} else {
				if (sweepAngle > 180) {
					greenIcon = BaseClusterRenderer.drawIcon(canvas, greenIcon, R.drawable.group_green, context, 48, 48);
				} else {
					redIcon = BaseClusterRenderer.drawIcon(canvas, redIcon, R.drawable.group_red, context, 48, 48);
				}
			}
			if (!work) {
				// alwaysDraw is false, so the current-item rings are never drawn on clusters.
				super.drawPie(canvas, false);
			}
		}
		
	}

	/**
	 * The ClusterMarker implementation used to represent groups of items.
	 * 
	 *
	 */
	public class BikeClusterMarker extends BaseClusterRenderer.ClusterMarker {

		private ClusterIcon icon;
		
		/**
		 * Constructor. Initialises the icon appropriately.
		 */
		public BikeClusterMarker(Context context, String xId, LatLng position,
				LatLngBounds bounds, String label, String extra, int up,
				int down, boolean work, boolean stale, boolean showPlus, boolean showOption, boolean solid,
				boolean highlighted) {
			super(xId, position, bounds, label, extra);
			// extra becomes the drawable's label, which drawPie compares with the current item's
			// id.
			this.icon = new ClusterIcon(context, up, down, work, stale, showPlus, showOption, solid, highlighted, extra);
		}
		
		/* (non-Javadoc)
		 * 
		 * @see android.alpha.core.map.cluster.BaseClusterRenderer.ClusterMarker#getIcon(int)
		 */
		@Override
		public Drawable getIcon(int maxClusterSize) {
			return icon;
		}
		
	}
	
}
