// Stands in for the Play services measurement helper that ends a data class's toString.
package com.google.android.gms.internal.measurement;

public final class L_2 {
    /** Appends value and end to sb and returns the whole string. */
    public static String q(StringBuilder sb, String value, char end) {
        sb.append(value);
        sb.append(end);
        return sb.toString();
    }
}
