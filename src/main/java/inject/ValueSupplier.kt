/*
 * A one-method supplier interface, plus two aliases fixing it to Any?.
 */
package inject

interface ValueSupplier<T> {
    fun get(): T
}

typealias InstanceFactory = ValueSupplier<Any?>

/**
 * Same type as InstanceFactory, so the two interchange freely.
 */
typealias ValueFactory = ValueSupplier<Any?>
