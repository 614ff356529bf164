/*
 * An event that wraps model info, and the model types it names.
 */
package logging

data class ModelEvent(@JvmField val info: Any?)

enum class ModelType {
    BASE_TRANSLATE
}
