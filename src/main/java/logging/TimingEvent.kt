package logging

import java.util.Objects

/** The timing that logTraceEvent reports. */
class EventTiming {
    @JvmField var startTime = 0L
    @JvmField var endTime = 0L
    @JvmField val primaryValues = ImmutableArrayList.Builder()
    @JvmField val secondaryValues = ImmutableArrayList.Builder()
    @JvmField val extraValues = ImmutableArrayList.Builder()
    @JvmField var code = 0
}

/** The details of a timing event; [code] starts at the default code given. */
class TimingDetails(@JvmField var code: Int) {
    @JvmField var duration = 0L
    @JvmField var primaryValues: List<Any?>? = null
    @JvmField var secondaryValues: List<Any?>? = null
    @JvmField var extraValues: List<Any?>? = null

    override fun toString() =
        "TimingDetails(duration=$duration, primaryValues=$primaryValues, secondaryValues=$secondaryValues, extraValues=$extraValues, code=$code)"
}

data class TimingEvent(@JvmField val details: TimingDetails)

/** A read-only list over the first [size] elements of an array. */
class ImmutableArrayList private constructor(private val array: Array<Any?>, override val size: Int) : AbstractList<Any?>() {
    override fun get(index: Int): Any? = array[Objects.checkIndex(index, size)]

    /** Values being collected; [built] marks the array as shared by a built list. */
    class Builder {
        @JvmField var contents: Array<Any?> = arrayOf()
        @JvmField var size = 0
        @JvmField var built = false
    }

    companion object {
        @JvmStatic
        fun fromArray(size: Int, contents: Array<Any?>) = ImmutableArrayList(contents, size)
    }
}
