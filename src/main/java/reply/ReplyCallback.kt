package reply

import app.multi.MultiPurposeHandler
import channel.Decoder
import com.google.android.gms.internal.ads.ov
import dart.ReplySink

/** Kind 17: [a] is the message channel's handler, [b] its reply sink; a reply is sent encoded. */
class ReplyCallback(@JvmField val kind: Int, @JvmField val a: Any?, @JvmField val b: Any?) {
    fun reply(value: Any?) {
        when (kind) {
            17 -> (b as ReplySink).send((((a as MultiPurposeHandler).secondary as ov).c as Decoder).encode(value))
        }
    }
}
