// Stands in for the library's event recorder: keeps every dispatched event in order.
package recording

import events.Event

class EventRecorder {
    @JvmField
    val events = ArrayList<Event>()

    fun record(event: Event) {
        events.add(event)
    }
}
