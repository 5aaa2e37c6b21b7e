// Stands in for Crashlytics' settings JSON parser: hands the JSON to its transform with its time source.
package parsing

import org.json.JSONObject
import settings.AppSettings
import sources.SettingsSource

class SettingsParser(private val source: SettingsSource, private val transform: settings.SettingsParser) {
    fun parse(json: JSONObject): AppSettings = transform.parseSettings(source, json)
}
