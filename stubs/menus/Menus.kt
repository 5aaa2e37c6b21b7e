// Stands in for appcompat's MenuBuilder, SubMenuBuilder and MenuPresenter.Callback: called members only.
package menus

import schedule.TaskResult

/** A menu: open until closed; performing an item that has a submenu opens the submenu. */
open class ScheduledTask {
    @JvmField
    var isOpen = true

    open fun getRoot(): ScheduledTask = this

    fun close(allMenusAreClosing: Boolean) {
        isOpen = false
    }

    fun performItemAction(item: TaskResult, flags: Int): Boolean {
        val sub = item.subMenu ?: return false
        sub.isOpen = true
        return true
    }
}

/** A submenu; its root is its parent's root. */
class ScheduledJob(@JvmField val parent: ScheduledTask) : ScheduledTask() {
    init {
        isOpen = false
    }

    override fun getRoot(): ScheduledTask = parent.getRoot()
}

interface MenuListener {
    fun onMenuClosed(task: ScheduledTask?, closing: Boolean)

    fun onMenuItemSelected(job: ScheduledJob?): Boolean
}
