// Stands in for Crashlytics' current-time provider that settings transforms receive.
package sources

interface SettingsSource
