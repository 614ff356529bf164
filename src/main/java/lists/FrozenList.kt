package lists

import java.util.Collections

interface ItemSource

/** Read-only copies of item sources that are collections. */
class FrozenList {
    companion object {
        @JvmStatic
        fun copyOf(source: ItemSource): List<Any?> = Collections.unmodifiableList(ArrayList(source as Collection<*>))
    }
}
