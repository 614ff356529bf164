package wrappers

import translateinternal.OnDeviceTranslator

/** Kind 8, the only one used: the translator lets go of its engine, whose user count falls. */
class CloseAction(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        (target as OnDeviceTranslator).jniProvider.getAndSet(null)?.b?.decrementAndGet()
    }
}
