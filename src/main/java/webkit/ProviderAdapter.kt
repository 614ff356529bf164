/*
 * Describes what the installed WebView provider offers: a WebView's provider, statics, profile
 * store, converter, feature list and start-up. Features asks the adapter held in its companion
 * whether the provider lists a feature name, and ReplyProxy wraps a reply boundary.
 */
package webkit

import android.webkit.WebView
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.chromium.support_lib_boundary.util.Features as BoundaryFeatures
import startup.StartUpCallback
import startup.StartUpConfig

/** The WebView provider's factory as the app sees it. */
interface ProviderAdapter {
    fun createWebView(webView: WebView): WebViewProviderBoundaryInterface?

    fun getStatics(): StaticsBoundaryInterface?

    fun getProfileStore(): ProfileStoreBoundaryInterface?

    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface?

    fun getFeatureList(): Array<String>?

    fun startUpWebView(config: StartUpConfig?, callback: StartUpCallback?)
}

/** A provider feature: supported when the installed provider's [adapter] lists it. */
class Features(@JvmField val name: String) {
    companion object {
        @JvmField
        val MESSAGE_PAYLOAD = Features(BoundaryFeatures.WEB_MESSAGE_ARRAY_BUFFER)

        /**
         * Stays null until set, and while it is null every feature reports unsupported.
         */
        @JvmField
        var adapter: ProviderAdapter? = null
    }

    /**
     * A null adapter and a null feature list both give false, because == true on a nullable
     * Boolean is false for null.
     */
    fun isSupported(): Boolean = adapter?.getFeatureList()?.contains(name) == true
}

/** Answers a web message through its reply boundary. */
class ReplyProxy(@JvmField val boundary: JsReplyProxyBoundaryInterface)
