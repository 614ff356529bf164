package support

import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import webkit.ReplyProxy

/** Kind 1: builds the ReplyProxy peer of the reply boundary [boundary]. */
class PeerFactory(@JvmField val boundary: Any?, @JvmField val kind: Int) : Callable<Any> {
    override fun call(): Any = when (kind) {
        1 -> ReplyProxy(boundary as JsReplyProxyBoundaryInterface)
        else -> throw IllegalArgumentException()
    }
}

/** Kind 17: a web message port. */
class PortHolder(@JvmField val kind: Int, flag: Boolean) {
    @JvmField
    var port: WebMessagePortBoundaryInterface? = null
}
