// Stands in for Crashlytics' HTTP GET request: query parameters, headers, and execute() over HttpURLConnection.
package request

import http.HttpResponse
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpRequest(private val url: String, private val queryParams: Map<String, String?>) {
    @JvmField
    val headers = HashMap<String, String>()

    fun execute(): HttpResponse {
        val query = queryParams.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
        }
        val conn = URL(if (query.isEmpty()) url else "$url?$query").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            val code = conn.responseCode
            // Codes 400 and up return their error body here; Crashlytics reads getInputStream,
            // which throws IOException for them.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return HttpResponse(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            conn.disconnect()
        }
    }
}
