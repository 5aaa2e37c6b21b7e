// Stands in for Crashlytics' AnalyticsEventReceiver: Firebase Analytics events become breadcrumbs.
package analytics

import android.os.Bundle

interface BreadcrumbSink {
    fun onAnalyticsEvent(name: String, bundle: Bundle)
}
