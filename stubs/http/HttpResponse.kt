// Stands in for Crashlytics' HTTP response: the status code and the body text.
package http

class HttpResponse(@JvmField val statusCode: Int, @JvmField val body: String?)
