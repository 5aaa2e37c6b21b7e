// Stands in for Crashlytics' settings pieces: the settings request (app info), the parsed settings,
// the settings transform interface and the settings controller.
package settings

import android.content.Context
import app.bridge.NativeBridge
import java.util.concurrent.atomic.AtomicReference
import logging.SettingsLogger
import org.json.JSONObject
import session.SessionSettings
import sources.SettingsSource
import tasks.TaskSource

class AppInfo(
    @JvmField val mAppId: String?,
    @JvmField val mDeviceModel: String?,
    @JvmField val mOsBuildVersion: String?,
    @JvmField val mOsDisplayVersion: String?,
    @JvmField val mInstallationId: InstallIdProvider,
    @JvmField val mInstance: String?,
    @JvmField val mDisplayVersion: String?,
    @JvmField val mBuildVersion: String?,
    @JvmField val mSource: Int,
)

fun interface InstallIdProvider {
    fun fetchInstallIds(): InstallIds
}

class InstallIds(@JvmField val mId: String?)

class FeatureFlags(
    @JvmField val collectReports: Boolean,
    @JvmField val collectAnrs: Boolean,
    @JvmField val collectBuildIds: Boolean,
)

class AppSettings(
    @JvmField val expiresAt: Long,
    @JvmField val session: SessionSettings,
    @JvmField val features: FeatureFlags,
    @JvmField val uploadRate: Double,
    @JvmField val backoffBase: Double,
    @JvmField val backoffStepSeconds: Int,
)

interface SettingsParser {
    fun parseSettings(source: SettingsSource, json: JSONObject): AppSettings
}

class SettingsController(
    @JvmField val context: Context,
    @JvmField val settingsRequest: AppInfo,
    @JvmField val parser: parsing.SettingsParser,
    @JvmField val cachedSettingsIo: Any,
    @JvmField val settingsSpiCall: NativeBridge,
) {
    @JvmField
    val settings = AtomicReference<AppSettings?>()

    @JvmField
    val settingsTask = AtomicReference(TaskSource())

    companion object {
        @JvmStatic
        fun logSettings(json: JSONObject, message: String) {
            SettingsLogger.instance.debug(message + json)
        }
    }
}
