// Stands in for WebView's support-library boundary interfaces (provided by the WebView APK at run time).
package org.chromium.support_lib_boundary

import java.lang.reflect.InvocationHandler

interface WebViewProviderFactoryBoundaryInterface {
    val webkitToCompatConverter: InvocationHandler?
}

interface WebkitToCompatConverterBoundaryInterface
