// Stands in for androidx.window's consumer of window-layout values.
package consumer

fun interface LayoutCallback {
    fun accept(info: Any?)
}
