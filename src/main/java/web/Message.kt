package web

import android.net.Uri
import android.webkit.WebView
import webkit.ReplyProxy

/** A web message: its data is a String or, for an array buffer, a ByteArray. */
class Message private constructor(@JvmField val data: Any?, @JvmField val type: Int) {
    constructor(data: String?) : this(data, 0)

    constructor(data: ByteArray?) : this(data, 1)
}

fun interface MessageListener {
    fun onPostMessage(view: WebView?, message: Message, sourceUri: Uri?, isMainFrame: Boolean, replyProxy: ReplyProxy)
}
