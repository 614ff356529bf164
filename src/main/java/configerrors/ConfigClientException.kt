/*
 * A checked exception for config client errors, with an optional cause.
 */
package configerrors

class ConfigClientException(message: String, cause: Throwable? = null) : Exception(message, cause)
