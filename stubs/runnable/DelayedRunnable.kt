// Stands in for appcompat's delayed hover action of a cascading menu (kind 9): closes the next showing
// menu, then opens the hovered item's submenu.
package runnable

import menus.ScheduledTask
import schedule.RetryEntry
import schedule.TaskResult

class DelayedRunnable(
    private val owner: Any?,
    private val next: RetryEntry?,
    private val item: TaskResult,
    private val menu: ScheduledTask,
    private val kind: Int,
) : Runnable {
    override fun run() {
        next?.task?.close(false)
        if (item.isEnabled && item.subMenu != null) {
            menu.performItemAction(item, 0)
        }
    }
}
