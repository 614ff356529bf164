/*
 * Carries a source and target language: a LanguagePair takes the builder's two fields as they are
 * when built, and EventPayload wraps CreateDetails.
 */
package mlkitcommon

typealias EventName = logging.EventType

class LanguagePairBuilder {
    @JvmField var source: String? = null
    @JvmField var target: String? = null
}

data class LanguagePair(val source: String?, val target: String?) {
    constructor(builder: LanguagePairBuilder) : this(builder.source, builder.target)
}

class CreateDetails {
    override fun toString() = "CreateDetails"
}

data class EventPayload(val details: CreateDetails)
