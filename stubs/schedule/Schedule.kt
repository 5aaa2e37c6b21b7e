// Stands in for appcompat's cascading menu popup (its handler and showing menus) and its menu items.
package schedule

import android.os.Handler
import menus.ScheduledJob
import menus.ScheduledTask

class Scheduler(@JvmField val handler: Handler) {
    @JvmField
    val entries = ArrayList<RetryEntry>()
}

/** One showing menu of the popup. */
class RetryEntry(@JvmField val task: ScheduledTask)

/** A menu item. */
class TaskResult(@JvmField val isEnabled: Boolean, @JvmField val subMenu: ScheduledJob?)
