// Stands in for Crashlytics' FileStore (its folders) and report persistence (deleting report files).
package persistence

import java.io.File

/**
 * Takes its root folder as a File, whereas Crashlytics' FileStore is built from a Context and
 * picks its root folder itself.
 */
class FileStore(@JvmField val rootDir: File) {
    @JvmField
    val reportsDir = File(rootDir, "reports")

    @JvmField
    val priorityReportsDir = File(rootDir, "priority-reports")

    @JvmField
    val nativeReportsDir = File(rootDir, "native-reports")

    init {
        listOf(rootDir, reportsDir, priorityReportsDir, nativeReportsDir).forEach { it.mkdirs() }
    }

    companion object {
        @JvmStatic
        fun <T> safeArrayToList(array: Array<T>?): List<T> = array?.toList() ?: emptyList()
    }
}

class ReportPersistence(@JvmField val fileStore: FileStore) {
    companion object {
        @JvmStatic
        fun deleteFiles(files: List<File>) {
            files.forEach { it.deleteRecursively() }
        }
    }
}
