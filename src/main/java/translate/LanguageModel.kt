package translate

import com.google.android.gms.tasks.Task

/** A translation model, named by its language code. */
class LanguageModel(@JvmField val language: String?)

data class TranslatorConfig(val source: String?, val target: String?)

interface TextTranslator {
    fun translate(text: String?): Task<Any?>
}
