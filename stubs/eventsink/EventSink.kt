// Stands in for the event sink of the library's event dispatch: the first event and its two kinds.
package eventsink

import events.Event

interface EventSink {
    companion object {
        @JvmField
        val INITIAL = Event()
    }
}

/** Sets key to value in the state. */
class UpdateEvent(@JvmField val key: String, @JvmField val value: Any?) : Event()

/** Replaces the state's current value. */
class ValueEvent(@JvmField val value: Any?) : Event()
