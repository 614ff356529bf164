/*
 * Declares no members; ParserFactory returns it and Composite implements it.
 */
package parser

interface PayloadParser
