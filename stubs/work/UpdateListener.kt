// Stands in for the crash reporter's listener interface: an update with a value, and shutdown.
package work

interface UpdateListener {
    fun update(value: Int)

    fun shutdown()
}
