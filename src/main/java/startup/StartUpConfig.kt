package startup

import java.util.concurrent.Executor
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface

/** WebView start-up settings: the provider runs its background start-up work on [executor]. */
class StartUpConfig(@JvmField val executor: Executor)

fun interface StartUpCallback {
    fun onSuccess(result: WebViewStartUpResultBoundaryInterface?)
}
