/*
 * Extends the base renderer with an instance category and two static values, an enabled flag and a
 * current item, that every renderer shares. Marker creation and the marker list behave as in the
 * base class. The nested LabelDrawable draws nothing. ClusterBitmapDrawer draws a 48 by 48 icon
 * through drawIcon and keeps the bitmap from its first draw for later draws.
 */
package android.alpha.core.map.cluster;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.alpha.core.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class DefaultClusterRenderer extends BaseClusterRenderer {

  protected Category category;
  /**
   * Static, so a single flag covers all renderers in the process.
   */
  public static boolean enabled = true;
  /**
   * Static and shared by all renderers; it is read and written through the static accessors below.
   */
  public static Item currentItem;

  public DefaultClusterRenderer(int itemIcon, int selectedItemIcon, int favoriteIcon,
      int selectedFavoriteIcon) {
    super(itemIcon, selectedItemIcon, favoriteIcon, selectedFavoriteIcon);
  }

  public static void setCurrentItem(Item item) {
    currentItem = item;
  }

  public static Item getCurrentItem() {
    return currentItem;
  }

  @Override public void addMarker(ClusterMarker marker) {
    super.addMarker(marker);
  }

  @Override public ClusterMarker createMarker(final Context context, final String displayName,
      final LatLng position, LatLngBounds bounds, final int color, final Category category,
      final Item item) {
    // Same result as the base version: the item's itemId becomes the extra, so item must not be
    // null.
    return new ClusterMarker(displayName, position, bounds, "", item.itemId);
  }

  public DefaultClusterRenderer(int icon) {
    this(icon, icon, icon, icon);
  }

  @Override public void clear() {
    super.clear();
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public Category getCategory() {
    return category;
  }

  /**
   * draw, setAlpha and setColorFilter do nothing here. getOpacity returns 0, which is
   * PixelFormat.UNKNOWN.
   */
  public static class LabelDrawable extends Drawable {

    public boolean highlighted;
    protected String label;

    public LabelDrawable(String label, boolean highlighted) {
      this.label = label;
      this.highlighted = highlighted;
    }

    public LabelDrawable() {

    }

    @Override public void draw(Canvas canvas) {

    }

    @Override public void setAlpha(int i) {

    }

    @Override public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override public int getOpacity() {
      return 0;
    }
  }

  public static class ClusterBitmapDrawer extends LabelDrawable {
    protected Bitmap bitmap;
    /**
     * The only constructor overwrites this default with its color argument.
     */
    private int color = R.drawable.group_green;
    private Context context;

    public ClusterBitmapDrawer(Context context, int color) {
      this.context = context;
      this.color = color;
    }

    /**
     * drawIcon creates the bitmap when the field is null; storing the result means later draws
     * reuse it instead of building a new one.
     */
    @Override public void draw(Canvas canvas) {
      bitmap = drawIcon(canvas, bitmap, color, context, 48, 48);
    }
  }
}
