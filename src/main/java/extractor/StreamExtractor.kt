/*
 * A type with no members that loaded extension classes must subclass.
 */
package extractor

interface StreamExtractor
