/*
 * Declares UriRange, a class with no members or state.
 */
package manifest

class UriRange
