/*
 * Declares a supplier whose one method yields a file attribute or throws IOException.
 */
package common

import java.io.IOException
import java.nio.file.attribute.FileAttribute

interface AttributeSupplier {
    @Throws(IOException::class)
    fun throwUserNotFound(): FileAttribute<*>
}
