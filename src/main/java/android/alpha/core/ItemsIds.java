package android.alpha.core;

/**
 * Resource id of the "items" resource.
 */
public final class ItemsIds {
    public static final int items;

    static {
        items = 2131689472;
    }
}
