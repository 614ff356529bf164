package enums

/**
 * Enum constants stored as ints: the values run 1..n, and 0 stands for null.
 */
object EnumValues {
    fun range(n: Int): IntArray = IntArray(n) { it + 1 }

    fun ordinal(value: Int): Int = value - 1
}
