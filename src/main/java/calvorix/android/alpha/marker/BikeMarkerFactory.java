/*
 * Turns items' slash-separated extra text into counts and draws single-item map markers as pie
 * charts of those counts. summarize folds any number of items into a nine-slot Object array, which
 * this factory and the cluster factory both unpack by index. createMarker feeds one item's summary
 * into a BikeMarker, and BikePieDrawable paints the green and red slices, badges and rings.
 * Paints, density and bitmaps are static and shared by every drawable, with paints and density set
 * up by the first drawable created.
 */
package calvorix.android.alpha.marker;

import app.feed.FeedUtils;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.stream.NumberParser;

import android.alpha.core.map.cluster.BaseClusterRenderer;
import android.alpha.core.map.cluster.DefaultClusterRenderer;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import calvorix.android.alpha.R;

/**
 * This class is all about the look of a specific marker.  The
 * inner classes are variations on the theme.
 *
 */
public class BikeMarkerFactory extends DefaultClusterRenderer {

    protected static Bitmap workIcon = null;

    protected static Bitmap optionIcon = null;

    public BikeMarkerFactory(int icon) {
		super(icon);
	}

	/**
	 * Wraps one item in a list so single markers and clusters follow the same summary rules.
	 */
	public static Object[] summarizeItem(Category category, Item singleItem) {
		List<Item> subItems = new ArrayList<Item>();
        subItems.add(singleItem);
        return BikeMarkerFactory.summarize(category, subItems);
	}

	/**
	 * Returns up, down, blocked, label, paid, noData, favourite, current item id and visible in
	 * that order; callers cast by position, so the order must not change.
	 */
	public static Object[] summarize(Category category, Collection<Item> subItems) {
		int up = 0;
		// down stays -1 when no item has a second part, which later draws the pie as a full
		// circle.
		int down = -1;
		int blocked = 0;
		String label = "";
        String currentHere = "";
		boolean favorite = false;
        boolean paid = false;
        boolean visible = false;
		boolean noData = true;
        for (Item item: subItems) {
        	// favourite turns true once any item is a favourite of the category and then stays
        	// true.
        	if (!favorite) {
        		if (category != null && category.getFavorite(item.itemId) != null) {
        			favorite = true;
        		} else {
        			favorite = false;
        		}
        	}
        	if (!paid && item.title != null && item.hasOption((short) 1)) {
        		paid = true; 
        	}
        	if (currentItem != null && item.itemId.equals(currentItem.itemId)) {
        		currentHere = item.itemId;
        	}
        	if (item.extra != null) {
        		char lastChar = item.extra.length > 0 ? item.extra[item.extra.length-1] : 0;
        		char nextLastChar = item.extra.length > 1 ? item.extra[item.extra.length-2] : 0;
        		String[] parts = FeedUtils.splitChars(item.extra, '/');
        		// visible is set when any item has three parts and its text does not end in 0.
        		if (!visible && parts.length == 3 && lastChar != '0') {
        			visible = true;
        		}
        		// Blocked means two or three parts ending in a slash, or a single part ending in
        		// two slashes; such an item adds nothing to up or down.
        		if (((parts.length == 2 || parts.length == 3) && lastChar == '/') || (parts.length == 1 && lastChar == '/' && nextLastChar == '/')) {
        			// No data
        			blocked++;
        		} else {
        			if (parts.length > 0) {
        				// The sign is dropped by turning it into 0: +5 reads as 05, i.e. 5, and -3
        				// as 3; replace changes every occurrence of that character in the part.
        				if (parts[0].charAt(0) == '+') {
        					parts[0] = parts[0].replace('+', '0');
        				} else if (parts[0].charAt(0) == '-') {
        					parts[0] = parts[0].replace('-', '0');
        				}
        				up += NumberParser.parseInt(parts[0]);
        			}
        			if (parts.length > 1) {
        				if (down == -1) {
        					down = 0;
        				}
        				down += NumberParser.parseInt(parts[1]);
        			}
        		}
        		// Any item with extra text clears noData, even a blocked one.
        		noData = false;
        	}
        }
        // The label is empty when every item is blocked, an empty collection included; it is ?
        // when up and down are both zero or no item had extra text, else the up count, e.g. extras
        // 3/2 and 1/4 give up 4, down 6, label 4.
        if (blocked != subItems.size()) {
        	if ((up == 0 && down == 0) || noData) {
        		label = "?";
        	} else {
        		label = "" + up;
        	}
        }
        return new Object[] {
        		up, down, blocked,
        		label, paid, noData,
        		favorite, currentHere,
        		visible
        };
	}

	@Override
	public BaseClusterRenderer.ClusterMarker createMarker(Context context, String xId,
			LatLng position, LatLngBounds bounds, int maxClusterSize,
			Category category, Item singleItem) {
		Object[] summary = summarizeItem(category, singleItem);
		Category subCategory;
		if (this.category == null) {
			subCategory = null;
		} else {
			subCategory = this.category.getCategory(singleItem);
		}
		boolean fresh = subCategory == null || (System.currentTimeMillis() - subCategory.lastUpdate) < 30*60*1000;
		// work is set when the single item is blocked; the item id goes in as extra so drawPie can
		// match it with the current item.
		return new BikeMarker(context, xId, position, bounds,
				(String)summary[3], singleItem.itemId,
				(Integer)summary[0], (Integer)summary[1],
				(Integer)summary[2] == 1, !fresh,
				(Boolean)summary[4], (Boolean)summary[8], (Boolean)summary[5], (Boolean)summary[6]);
	}

	/**
	 * The Drawable class used to build a pie chart icon for map markers.
	 *
	 */
	public static class BikePieDrawable extends DefaultClusterRenderer.LabelDrawable {
		
		protected static Paint backgroundPaint;
		protected static Paint redPaint;
		protected static Paint greenPaint;
		protected static Paint plusBackgroundPaint;
		protected static Paint plusPaint;
		protected static Paint ringPaint;
		protected static Paint outlinePaint;
		protected static Paint highlightPaint;

        private static float density = -1;

		int positiveCount;

        int negativeCount;
		
	    boolean work;
	    
	    boolean stale;
	    
	    boolean showPlus;

        boolean showOption;
	    
	    boolean solid;
	    
	    Context context;
	    
	    int radius;
	    
	    int sweepAngle;
		
		/**
		 * Constructor.
		 */
		public BikePieDrawable(Context context, int up, int down, boolean work, boolean stale, boolean showPlus,
                               boolean showOption, boolean solid, boolean highlighted, String xId) {
			super(xId, highlighted);
            if (density == -1) {
                density = context.getResources().getDisplayMetrics().density;
            }
			// density must already be set here because text size and stroke widths are scaled by
			// it.
			initPaints();
			
			this.positiveCount = up;
            this.negativeCount = down;
			this.work = work;
			this.stale = stale;
			this.showPlus = showPlus;
			this.showOption = showOption;
			this.solid = solid;
			this.context = context;

			this.radius = computeRadius(positiveCount, negativeCount, density);
			
			// -1 for down gives a full green circle, a zero total gives none, else up's share of
			// 360, e.g. up 3, down 1 gives 270.
			this.sweepAngle = (negativeCount == -1 ? 360 : (up + down == 0 ? 0 : (int) (up * 360f / (up + down))));
			// With any negative count the slice is held between 30 and 330 degrees: up 1, down 49
			// gives 7, raised to 30; up 49, down 1 gives 352, cut to 330; up 0 keeps 0.
			if (this.sweepAngle != 360 && down > 0) {
	        	this.sweepAngle = Math.min(this.sweepAngle, 360 - 30);
	        }
			// Keep a small positive slice visible
			if (this.sweepAngle != 0 && down > 0) {
				this.sweepAngle = Math.max(this.sweepAngle, 30);
			}
		}

		/* (non-Javadoc)
		 * 
		 * @see android.alpha.core.map.cluster.DefaultClusterRenderer.LabelDrawable#draw(android.graphics.Canvas)
		 */
		@Override
		public void draw(Canvas canvas) {
			drawPie(canvas, true);
		}

        public void drawPie(Canvas canvas, boolean alwaysDraw) {
            Item item = DefaultClusterRenderer.getCurrentItem();
            boolean hasCurrentItem = DefaultClusterRenderer.enabled && item != null;
            boolean isCurrent = hasCurrentItem && item.itemId != null && item.itemId.equals(label);
            // Rings and the plus badge appear only above zoom 12.
            boolean bigEnough = BaseClusterRenderer.currentZoom > 12;
            boolean showHighlight = highlighted && bigEnough;
            boolean plusShown = showPlus && bigEnough;
            if (work) {
                workIcon = BaseClusterRenderer.drawIcon(canvas, workIcon, R.drawable.work, context, 40, 40);
            } else {
                // With both counts zero or solid set, a grey disc replaces the pie.
                if (positiveCount == 0 && negativeCount == 0) {
                    canvas.drawCircle(0, 0, radius, backgroundPaint);
                } else if (solid) {
                    canvas.drawCircle(0, 0, radius, backgroundPaint);
                } else {
                    RectF oval = new RectF(-radius, -radius, radius, radius);
                    // Green starts at -90 degrees, the top, and runs clockwise for sweepAngle; red
                    // starts one degree later and covers the rest, so at 360 the red arc is empty.
                    canvas.drawArc(oval, -90, sweepAngle, true, greenPaint);
                    oval = new RectF(-radius, -radius, radius, radius);
                    canvas.drawArc(oval, -90 + sweepAngle + 1, 360 - sweepAngle, true, redPaint);
                }
            }
            if (!work && !plusShown && showOption) {
                // The option icon sits up and to the right, radius plus 5dp away, only when the
                // plus badge is hidden; the second translate restores the origin.
                canvas.translate(radius + (5 * density), -(radius + (5 * density)));
                optionIcon = BaseClusterRenderer.drawIcon(canvas, optionIcon, R.drawable.option_2, context, 24, 24);
                canvas.translate(-(radius + (5 * density)), radius + (5 * density));
            }
            if (!work && hasCurrentItem && isCurrent && bigEnough && alwaysDraw) {
                // The black outline at radius plus 3dp is skipped when the favourite ring takes
                // that radius.
                if (!showHighlight) {
                    canvas.drawCircle(0, 0, radius + (3 * density), outlinePaint);
                }
                canvas.drawCircle(0, 0, radius + (1.5f * density), highlightPaint);
            }
            if (showHighlight) {
                canvas.drawCircle(0, 0, radius + (3 * density), ringPaint);
            }
            if (!work && plusShown) {
                // The badge is a 7dp filled disc with an 8dp white outline and a + whose baseline
                // lies 7dp below its centre.
                canvas.translate(radius + (4 * density), -(radius + (4 * density)));
                canvas.drawCircle(0, 0, 7 * density, plusBackgroundPaint);
                canvas.drawCircle(0, 0, 8 * density, plusPaint);
                canvas.drawText("+", 0, 14 * density / 2, plusPaint);
                canvas.translate(-(radius + (4 * density)), radius + (4 * density));
            }
            // Bounds are reset on each draw to span two radii either side and three radii above
            // and below the centre.
            setBounds(-2*radius, -3*radius, 2*radius, 3*radius);
        }

		public void initPaints() {
			// redPaint doubles as the flag that all paints exist; they are built once, scaled by
			// the density known then.
			if (redPaint == null) {
		    	redPaint = new Paint();
		    	redPaint.setStyle(Style.FILL);
		    	redPaint.setAntiAlias(true);
		    	redPaint.setDither(true);
		    	redPaint.setARGB(255, 204, 0, 0);

				greenPaint = new Paint();
				greenPaint.setStyle(Style.FILL);
				greenPaint.setAntiAlias(true);
				greenPaint.setDither(true);
				greenPaint.setARGB(255, 0x53, 0x7E, 0x26);

                plusPaint = new Paint();
                plusPaint.setStyle(Style.STROKE);
                plusPaint.setStrokeWidth(2);
                plusPaint.setColor(0xFFFFFFFF);
                plusPaint.setTextSize(20 * density);
                plusPaint.setTextAlign(Align.CENTER);
                plusPaint.setAntiAlias(true);

                plusBackgroundPaint = new Paint();
                plusBackgroundPaint.setStyle(Style.FILL);
                plusBackgroundPaint.setAntiAlias(true);
                plusBackgroundPaint.setDither(true);
                plusBackgroundPaint.setStrokeWidth(2 * density);
                plusBackgroundPaint.setARGB(230, 0xD1, 0x16, 0x7F);

		    	backgroundPaint = new Paint();
		    	backgroundPaint.setStyle(Style.FILL);
		    	backgroundPaint.setAntiAlias(true);
		    	backgroundPaint.setDither(true);
		    	backgroundPaint.setARGB(0xCC, 0x38, 0x38, 0x38);
		    	
		    	outlinePaint = new Paint();
		    	outlinePaint.setStyle(Style.STROKE);
		    	outlinePaint.setAntiAlias(true);
		    	outlinePaint.setDither(true);
		    	outlinePaint.setStrokeWidth(2 * density);
		    	outlinePaint.setARGB(255, 0, 0, 0);
		    	
		    	ringPaint = new Paint();
		    	ringPaint.setStyle(Style.STROKE);
		    	ringPaint.setAntiAlias(true);
		    	ringPaint.setDither(true);
		    	ringPaint.setStrokeWidth(1.5f * density);
		    	ringPaint.setARGB(255, 0x66, 0x99, 0x00);
		    	
		    	highlightPaint = new Paint();
		    	highlightPaint.setStyle(Style.STROKE);
		    	highlightPaint.setAntiAlias(true);
		    	highlightPaint.setDither(true);
		    	highlightPaint.setStrokeWidth(2 * density);
		    	highlightPaint.setARGB(255, 255, 255, 255);		
		    }
		}

		/**
		 * Grows linearly from 10dp at zero to 17dp at 50 or more, truncated before scaling: 25
		 * gives 13.5, so 13, which is 26 pixels at density 2. With down -1 the total is up minus
		 * one.
		 */
		public int computeRadius(int up, int down, float density) {
            int total = up + down;
            // Min size 10dp, max size 17dp, linear interpolation
            float result = (int) (10 + (7 * (total / 50f)));
            if (total >= 50) {
                result = 17;
            }
            result *= density;
            return (int) result;
		}
		
	}


	/**
	 * The Marker implementation used for individual items.
	 * 
	 *
	 */
	public class BikeMarker extends BaseClusterRenderer.ClusterMarker {

		/**
		 * Built once in the constructor; getIcon returns it whatever maxClusterSize is.
		 */
		private BikePieDrawable icon;
		
		/**
		 * Constructor.  Initialises the icon for the item.
		 */
		public BikeMarker(Context context, String xId, LatLng position,
				LatLngBounds bounds, String label, String extra, int up,
				int down, boolean work, boolean stale, boolean showPlus, boolean showOption,
				boolean solid, boolean highlighted) {
			super(xId, position, bounds, label, extra);
			this.icon = new BikePieDrawable(context, up, down, work, stale, showPlus, showOption, solid, highlighted, extra);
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
