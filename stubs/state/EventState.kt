// Stands in for the state that dispatched events update.
package state

import eventsink.UpdateEvent

class EventState {
    @JvmField
    val entries = HashMap<String, Any?>()

    @JvmField
    var current: Any? = null

    fun applyUpdate(event: UpdateEvent) {
        entries[event.key] = event.value
    }

    fun applyValue(value: Any?) {
        current = value
    }
}
