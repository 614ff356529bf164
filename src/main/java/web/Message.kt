package web

import android.net.Uri
import android.webkit.WebView
import support.PortHolder
import webkit.ReplyProxy

/** A web message: its data is a String or, for an array buffer, a ByteArray, and the ports it carries. */
class Message private constructor(@JvmField val data: Any?, @JvmField val type: Int, @JvmField val ports: Array<PortHolder?>) {
    constructor(data: String?, ports: Array<PortHolder?>) : this(data, 0, ports)

    constructor(data: ByteArray?, ports: Array<PortHolder?>) : this(data, 1, ports)
}

fun interface MessageListener {
    fun onPostMessage(view: WebView?, message: Message, sourceUri: Uri?, isMainFrame: Boolean, replyProxy: ReplyProxy)
}
