/*
 * Holds the menu resource ids as int constants; two of them are assigned in a static initializer
 * instead of inline.
 */
package android.alpha.core;

/**
 * Menu resource ids.
 */
public final class MenuIds {
    public static final int drawer = 2131558400;
    public static final int item;
    public static final int item_actions;
    public static final int main = 2131558403;

    static {
        item = 2131558401;
        item_actions = 2131558402;
    }
}
