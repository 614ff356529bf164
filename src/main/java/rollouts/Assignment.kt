/*
 * Holds one rollout assignment. The builder is filled field by field, and build() refuses to run
 * unless setFlags has bit value 1, meaning templateVersion was set.
 */
package rollouts

data class Assignment(
    val rolloutId: String,
    val variantId: String,
    val parameterKey: String,
    val parameterValue: String,
    val templateVersion: Long
)

class AssignmentBuilder {
    lateinit var rolloutId: String
    lateinit var variantId: String
    lateinit var parameterKey: String
    lateinit var parameterValue: String
    @JvmField
    var templateVersion = 0L
    /** Bit 1: templateVersion was set. */
    @JvmField
    var setFlags = 0

    fun build(): Assignment {
        // Only templateVersion is checked here; reading an unset lateinit string on the next line
        // throws UninitializedPropertyAccessException instead.
        check(setFlags and 1 != 0) { "Missing required properties: templateVersion" }
        return Assignment(rolloutId, variantId, parameterKey, parameterValue, templateVersion)
    }
}

class RolloutSnapshot(@JvmField val assignments: Set<Any?>)
