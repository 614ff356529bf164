package common

import java.util.UUID

/**
 * Gives a stable id per key: the same key always maps to the same id.
 */
class InstallIds {
    fun lookup(key: String): String = UUID.nameUUIDFromBytes(key.toByteArray()).toString()

    companion object {
        @JvmField
        val DEFAULT = InstallIds()
    }
}
