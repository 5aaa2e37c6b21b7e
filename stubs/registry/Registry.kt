// Stands in for Crashlytics' registration pieces: the breadcrumb source and the registry a handler keeps.
package registry

import breadcrumbs.AnalyticsReceiver

interface AnalyticsReceiverRegistry {
    fun setAnalyticsEventReceiver(analyticsReceiver: AnalyticsReceiver)
}

interface RegistryHandler

interface Registry
