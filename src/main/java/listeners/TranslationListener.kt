package listeners

import channel.ResultSink
import com.google.android.gms.tasks.OnSuccessListener
import handlers.ResultListener
import translate.TextTranslator

/** Kind 16, the only one used: once the translator is ready, translates the text and answers it. */
class TranslationListener(
    private val translator: TextTranslator,
    private val text: String?,
    private val reply: ResultSink,
    @JvmField val kind: Int
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        translator.translate(text).addOnSuccessListener { reply.success(it) }.addOnFailureListener(ResultListener(reply, 12))
    }
}
