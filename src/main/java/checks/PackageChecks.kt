package checks

import android.content.pm.PackageManager
import app.vpn3.XrayVpnPlugin

object PackageChecks {
    // True when the package is installed, asked through the plugin's application context.
    @JvmStatic
    fun isAvailable(packageName: String): Boolean = try {
        XrayVpnPlugin.flutterPluginBinding.applicationContext.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
