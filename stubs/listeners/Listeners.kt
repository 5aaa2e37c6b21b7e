// Stands in for the library's listener type and the holder interface that sets and clears it.
package listeners

interface Listener

interface ListenerHolder {
    fun setListener(w: Listener)

    fun clearListener()
}
