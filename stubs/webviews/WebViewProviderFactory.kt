// Stands in for androidx.webkit's WebViewProviderFactory: hands out the webkit-to-compat converter.
package webviews

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

interface WebViewProviderFactory {
    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface?
}
