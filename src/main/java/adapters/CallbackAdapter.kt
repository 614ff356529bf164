/*
 * Adapts the provider's start-up callback for the app: the app callback may be null, and it is
 * called only on success.
 */
package adapters

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.WebViewStartUpCallbackBoundaryInterface
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import startup.StartUpCallback

/** Passes the provider's start-up success on to the app's callback. */
class CallbackAdapter(private val callback: StartUpCallback?) : WebViewStartUpCallbackBoundaryInterface {
    override fun onSuccess(result: InvocationHandler) {
        // The raw handler is cast to the start-up result boundary interface by reflection before
        // it reaches the app.
        callback?.onSuccess(BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewStartUpResultBoundaryInterface::class.java, result))
    }
}
