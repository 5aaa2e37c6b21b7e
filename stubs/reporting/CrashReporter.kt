// Stands in for the crash-reporting service's reporter: keeps the last update and whether it is shut down.
package reporting

class CrashReporter {
    @JvmField
    var lastUpdate: Int? = null

    @JvmField
    var isShutdown = false

    fun update(value: Int) {
        lastUpdate = value
    }

    fun shutdown() {
        isShutdown = true
    }
}
