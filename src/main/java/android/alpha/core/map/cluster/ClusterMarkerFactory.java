/*
 * Specialises the base renderer for groups of items, passing the plain and selected icons again as
 * the favourite pair so favourites look the same.
 */
package android.alpha.core.map.cluster;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

/**
 * Creates cluster markers labelled with the number of clustered items.
 */
public class ClusterMarkerFactory extends BaseClusterRenderer {

  protected Category category;

  public ClusterMarkerFactory(int itemIcon, int selectedItemIcon) {
    super(itemIcon, selectedItemIcon, itemIcon, selectedItemIcon);
  }

  /**
   * Overloads rather than overrides the base createMarker, because the last parameter is a
   * Collection. The title gets a trailing "-" and the subtitle is the item count as text; for
   * example, three items give "3".
   */
  public ClusterMarker createMarker(final Context context, final String displayName,
      final LatLng position, LatLngBounds bounds, final int color, Category category,
      final Collection<Item> items) {
    return new ClusterMarker(displayName + "-", position, bounds, "" + items.size(), "");
  }

  public void setCategory(Category category) {
    this.category = category;
  }
}
