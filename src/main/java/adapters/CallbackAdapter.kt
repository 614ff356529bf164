package adapters

import boundary.ReflectionUtil
import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.WebViewStartUpCallbackBoundaryInterface
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface
import startup.StartUpCallback

/** Passes the provider's start-up success on to the app's callback. */
class CallbackAdapter(private val callback: StartUpCallback?) : WebViewStartUpCallbackBoundaryInterface {
    override fun onSuccess(result: InvocationHandler) {
        callback?.onSuccess(ReflectionUtil.castTo(WebViewStartUpResultBoundaryInterface::class.java, result))
    }
}
