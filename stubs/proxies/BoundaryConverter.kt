// Stands in for androidx.webkit's BoundaryInterfaceReflectionUtil: wraps an InvocationHandler in a proxy of the
// boundary interface.
package proxies

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

object BoundaryConverter {
    @JvmStatic
    fun <T> convertInterface(type: Class<T>, handler: InvocationHandler?): T? =
        if (handler == null) null else type.cast(Proxy.newProxyInstance(BoundaryConverter::class.java.classLoader, arrayOf(type), handler))
}
