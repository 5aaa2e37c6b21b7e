// Stands in for androidx.window's typed cast of the value a window-layout consumer receives.
package functions

fun interface Callback {
    fun invoke(value: Any?): Any?
}
