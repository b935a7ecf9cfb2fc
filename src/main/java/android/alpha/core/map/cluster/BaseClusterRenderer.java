/*
 * Keeps a list of cluster markers and four icon resource ids: plain, selected, favourite and
 * selected favourite. The icon getters return the stored id for any item passed in. createMarker
 * builds a ClusterMarker that carries the item's itemId as its extra. ClusterMarker is a plain
 * value holder whose text paint is created once and shared by every marker. The static drawIcon
 * paints a bitmap centred on the canvas origin and returns it so callers can reuse it.
 */
package android.alpha.core.map.cluster;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaseClusterRenderer {

  public static float currentZoom;
  /**
   * Static, so one Paint is shared by every ClusterMarker of every renderer; it stays null until
   * obtainTextPaint first runs.
   */
  private static Paint textPaint;
  protected int itemIcon;
  protected int selectedItemIcon;
  protected int favoriteIcon;
  protected int selectedFavoriteIcon;
  /**
   * Filled by addMarker and emptied by clear; getMarkers hands out this same list object, so
   * changes through it are seen here.
   */
  private List<ClusterMarker> markers = new ArrayList<>();

  /**
   * Uses one icon for all four states by passing it to the four-argument constructor.
   */
  public BaseClusterRenderer(int icon) {
    this(icon, icon, icon, icon);
  }

  public Integer getSelectedFavoriteIcon(Item item) {
    return selectedFavoriteIcon;
  }

  public Integer getSelectedItemIcon(Item item) {
    return selectedItemIcon;
  }

  public BaseClusterRenderer(int itemIcon, int selectedItemIcon, int favoriteIcon, int selectedFavoriteIcon) {
    this.itemIcon = itemIcon;
    this.selectedItemIcon = selectedItemIcon;
    this.favoriteIcon = favoriteIcon;
    this.selectedFavoriteIcon = selectedFavoriteIcon;
  }

  /**
   * Title comes from displayName, the subtitle is empty and the extra is the item's itemId, so
   * item must not be null.
   */
  public ClusterMarker createMarker(final Context context, final String displayName,
      final LatLng position, final LatLngBounds bounds, final int color, final Category category,
      final Item item) {
    return new ClusterMarker(displayName, position, bounds, "", item.itemId);
  }

  public List<ClusterMarker> getMarkers() {
    return markers;
  }

  public Integer getItemIcon(Item item) {
    return itemIcon;
  }

  public Integer getFavoriteIcon(Item item) {
    return favoriteIcon;
  }

  public void clear() {
    markers.clear();
  }

  public void addMarker(ClusterMarker marker) {
    markers.add(marker);
  }

  /**
   * Inner (non-static) class, so each marker belongs to an enclosing renderer instance; anchor
   * starts at (0, 0) and no shown method changes it.
   */
  public class ClusterMarker {

    LatLng position;
    LatLngBounds bounds;
    String subtitle;
    Point anchor = new Point(0, 0);
    String extra;
    String title;

    public ClusterMarker(String title, LatLng position, LatLngBounds bounds, String subtitle,
        String extra) {
      this.position = position;
      this.bounds = bounds;
      this.subtitle = subtitle;
      this.extra = extra;
      this.title = title;
    }

    public LatLngBounds getBounds() {
      return bounds;
    }

    public Point getAnchor() {
      return anchor;
    }

    public String getTitle() {
      return title;
    }

    public LatLng getPosition() {
      return position;
    }

    public String getExtra() {
      return extra;
    }

    public String getSubtitle() {
      return subtitle;
    }

    /**
     * Only the first call configures the paint, so its scale fixes the text size for good: a first
     * call with 2.0 gives 36, and a later call with 3.0 still returns 36.
     */
    public Paint obtainTextPaint(final float scale) {
      if (textPaint == null) {
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
      }
      return textPaint;
    }

    public Drawable getIcon(final int size) {
      return null;
    }
  }

  public static Bitmap drawIcon(Canvas canvas, Bitmap bitmap, int color, Context context, int width,
      int height) {
    // w and h are the dpToPx results for width and height; they size both the source and
    // destination rectangles.
    int w = common.util.Analytics.dpToPx(width, context), h = common.util.Analytics.dpToPx(height, context);
    if (bitmap == null) {
      // A missing bitmap is created from the colour and the unconverted width and height; the
      // returned bitmap lets the caller skip this on the next draw.
      bitmap = common.util.Analytics.createBitmap(context, color, width, height);
    }
    // The destination is centred on the canvas origin: with w = h = 96 it spans (-48, -48) to (48,
    // 48).
    canvas.drawBitmap(bitmap, new Rect(0, 0, w, h),
        new Rect(-(int) (w / 2f), -(int) (h / 2f), (int) (w / 2f), (int) (h / 2f)), new Paint());

    return bitmap;
  }
}
