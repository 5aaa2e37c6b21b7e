// Stands in for a part of Kotlin's CollectionsKt facade (listOf(element)).
package v1;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class f_2 {
    /** A list holding only element. */
    public static List n(Object element) {
        return CollectionsKt.listOf(element);
    }
}
