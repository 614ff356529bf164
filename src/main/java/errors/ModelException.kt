/*
 * The base exception for model errors; FeatureException is another name for it.
 */
package errors

open class ModelException(message: String, cause: Throwable? = null) : Exception(message, cause)

typealias FeatureException = ModelException
