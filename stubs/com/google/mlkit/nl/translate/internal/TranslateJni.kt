// Stand-in for the on-device translation engine (not rebuilt): its result is computed from the text and the language pair.
package com.google.mlkit.nl.translate.internal

import java.util.concurrent.atomic.AtomicInteger

class TranslateJni(private val source: String?, private val target: String?) {
    /** How many translators use this engine. */
    @JvmField val b = AtomicInteger()

    fun translate(text: String?): String = "[$source>$target] $text"
}
