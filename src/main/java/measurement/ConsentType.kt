package measurement

/** Kinds of consent; the consent string lists them in this order. */
enum class ConsentType {
    AD_STORAGE,
    ANALYTICS_STORAGE,
    AD_USER_DATA,
    AD_PERSONALIZATION
}

/** Where a consent setting came from, with its one-character code in the consent string. */
enum class ConsentSource(@JvmField val code: Char) {
    UNSET('-'),
    TCF('t'),
    API('a'),
    MANIFEST('m'),
    INITIALIZATION('i')
}
