// Stand-in for Google Play services' AbstractSafeParcelable: the common base of the maps option classes (no parcelling here).
package com.google.android.gms.common.internal.safeparcel;

public abstract class AbstractSafeParcelable {
}
