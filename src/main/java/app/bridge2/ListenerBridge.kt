package app.bridge2

import listeners.Listener

/** What ExternalAppsHandler's listener calls set and clear: the one current listener. */
class ListenerBridge {
    @JvmField
    val state = State()

    class State {
        @JvmField
        var listener: Listener? = null
    }
}
