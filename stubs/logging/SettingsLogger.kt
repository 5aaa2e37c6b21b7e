// Stands in for Crashlytics' Logger: INFO and above always log, lower levels when the tag allows.
package logging

import android.util.Log

class SettingsLogger(private val tag: String) {
    fun canLog(level: Int): Boolean = level >= Log.INFO || Log.isLoggable(tag, level)

    fun debug(message: String) {
        if (canLog(Log.DEBUG)) Log.d(tag, message, null)
    }

    fun warn(message: String, e: Throwable?) {
        if (canLog(Log.WARN)) Log.w(tag, message, e)
    }

    companion object {
        @JvmField
        val instance = SettingsLogger("FirebaseCrashlytics")
    }
}
