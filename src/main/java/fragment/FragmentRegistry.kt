package fragment

import android.app.Activity
import app.multi.MultiPurposeHandler

/** What hosts a fragment manager. */
class FragmentHost(@JvmField val activity: Activity?)

/** A fragment, registered in the manager given here. */
class FragmentNode(private val manager: FragmentRegistry) {
    fun parentManager(): FragmentRegistry = manager
}

/** A fragment manager; parent is the fragment that holds it, null at the root. */
class FragmentRegistry(@JvmField val host: FragmentHost, @JvmField val parent: FragmentNode?) {
    @JvmField
    val lifecycleDispatcher: MultiPurposeHandler = MultiPurposeHandler(this)
}
