// Stands in for the menu hover listener (appcompat MenuItemHoverListener) and the base event type.
package events

import menus.ScheduledTask
import schedule.TaskResult

interface EventHandler {
    fun scheduleRunnable(task: ScheduledTask, result: TaskResult)

    fun cancelScheduled(task: ScheduledTask, result: TaskResult)
}

open class Event
