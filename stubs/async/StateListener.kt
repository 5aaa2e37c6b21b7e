// Stands in for Play services' SuccessContinuation as Task.onSuccessTask takes it.
package async

import tasks.Task

interface StateListener {
    fun onAppSettingsAndICDRFound(value: Any?): Task<*>
}
