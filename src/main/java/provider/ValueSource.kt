/*
 * ValueSource is another name for a supplier of any value, null included.
 */
package provider

import inject.ValueSupplier

typealias ValueSource = ValueSupplier<Any?>
