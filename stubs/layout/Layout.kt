// Stands in for androidx.window's ConsumerAdapter pieces: the proxy handler behind a java.util.function.Consumer
// and the registration that removes it again.
package layout

import consumer.LayoutCallback
import functions.Callback
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class ConsumerProxyHandler(private val callback: Callback, private val layoutCallback: LayoutCallback) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when {
        method.name == "accept" && args?.size == 1 -> {
            layoutCallback.accept(callback.invoke(args[0]))
            null
        }
        method.name == "equals" && args?.size == 1 -> proxy === args[0]
        method.name == "hashCode" && args.isNullOrEmpty() -> System.identityHashCode(proxy)
        method.name == "toString" && args.isNullOrEmpty() -> layoutCallback.toString()
        else -> throw UnsupportedOperationException("Unexpected method call object:$proxy, method: $method")
    }
}

class WindowLayoutRegistration(private val removeMethod: Method, private val component: Any, private val consumer: Any) {
    fun dispose() {
        removeMethod.invoke(component, consumer)
    }
}
