/*
 * Error codes for RPC results that were invalid or malformed.
 */
package mlkitcommon

enum class ErrorCode { RPC_RETURNED_INVALID_RESULT, RPC_RETURNED_MALFORMED_RESULT }
