/*
 * A HashMap of any keys and values, created with an initial capacity.
 */
package collection

class SmallMap(capacity: Int) : HashMap<Any?, Any?>(capacity)
