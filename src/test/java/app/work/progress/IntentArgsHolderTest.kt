/*
 * Tests how IntentArgsHolder behaves for each kind of constructor argument. Intent extras become
 * engine flags, and a consent map becomes a per-type code string. It also holds load states under
 * a replacement rule and builds dialog Uris from a Bundle. Other tests cover how it forwards to an
 * AdView, a supplier, an exception and a UriRange. The last test pins IdAndState's equality, hash
 * and text form.
 */
package app.work.progress

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.ads.AdView
import inject.ValueSupplier
import manifest.UriRange
import measurement.ConsentSource
import measurement.ConsentType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import state.*
import java.io.IOException
import java.util.EnumMap

@RunWith(RobolectricTestRunner::class)
class IntentArgsHolderTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The flags are compared as a set, so their order does not matter and a repeated flag counts
     * once.
     */
    private fun flags(intent: Intent) = IntentArgsHolder.fromIntent(intent).toStringArray().toSet()

    @Test
    fun engineFlags() {
        // use-test-fonts=false yields no flag, while profile-microtasks=false still yields a bare
        // "--profile-microtasks", and enable-impeller always carries its value.
        val intent = Intent().putExtra("trace-startup", true).putExtra("use-test-fonts", false)
            .putExtra("vm-service-port", 8181).putExtra("trace-to-file", "f")
            .putExtra("profile-microtasks", false).putExtra("enable-impeller", false).putExtra("dart-flags", "d")
        assertEquals(setOf("--trace-startup", "--vm-service-port=8181", "--trace-to-file=f", "--profile-microtasks",
            "--enable-impeller=false", "--dart-flags=d"), flags(intent))
        // A vm-service-port of 0 yields no flag, so only the impeller flag is left, now "=true".
        assertEquals(setOf("--enable-impeller=true"), flags(Intent().putExtra("vm-service-port", 0).putExtra("enable-impeller", true)))
    }

    @Test
    fun consentString() {
        val map = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        map[ConsentType.ANALYTICS_STORAGE] = ConsentSource.MANIFEST
        // putSource below leaves the map passed in at one entry, so the holder does not add types
        // to that map.
        val holder = IntentArgsHolder(map)
        holder.putSource(ConsentType.AD_STORAGE, ConsentSource.TCF)
        assertEquals(1, map.size)
        // The string is '1' followed by one char per type: AD_STORAGE from TCF gives 't' and
        // ANALYTICS_STORAGE from MANIFEST gives 'm'. '-' marks the two types with no source.
        assertEquals("1tm--", holder.toString())
        // mapOf keeps insertion order, so each level overwrites the previous one at index 4
        // (AD_PERSONALIZATION). -30 gives the same 't' as TCF, -10 the same 'm' as MANIFEST, and
        // 10 gives the unset '-'.
        val levels = mapOf(-30 to 't', -20 to 'a', -10 to 'm', 0 to 'a', 30 to 'i', 10 to '-')
        for ((level, code) in levels) {
            holder.putSourceForLevel(ConsentType.AD_PERSONALIZATION, level)
            assertEquals(code, holder.toString()[4])
        }
        // The Int constructor starts with no sources, so every type shows '-'.
        assertEquals("1----", IntentArgsHolder(26).toString())
    }

    @Test
    fun loadStateRules() {
        val holder = IntentArgsHolder(1)
        assertSame(InitialState.INSTANCE, holder.getCurrentState())
        // Trace: ReplaceableState(5) and then RankedState(2) each replace the current state. An
        // equal RankedState(2) and a lower RankedState(1) are refused, while RankedState(3) is
        // taken. TerminalState() without an argument is refused but TerminalState(4) is taken, and
        // after that neither RankedState(9) nor ReplaceableState() replaces it.
        val steps = listOf(ReplaceableState(5) to true, RankedState(2) to true, RankedState(2) to false,
            RankedState(1) to false, RankedState(3) to true, TerminalState() to false, TerminalState(4) to true,
            RankedState(9) to false, ReplaceableState() to false)
        for ((state, replaces) in steps) {
            val before = holder.getCurrentState()
            holder.setState(state)
            assertSame(if (replaces) state else before, holder.getCurrentState())
        }
        val other = IntentArgsHolder(1)
        other.setState(object : LoadState() {})
        // The anonymous state must have been stored, because setting a known state afterwards
        // fails. A when over the current state has no branch for it.
        assertThrows(NoWhenBranchMatchedException::class.java) { other.setState(RankedState(1)) }
    }

    @Test
    fun dialogUri() {
        val bundle = Bundle().apply { putString("a", "b c") }
        // The bundle entry becomes a query parameter with its space encoded as %20.
        // join_tournament goes to fb.gg rather than the default host.
        assertEquals("https://fb.gg/dialog/join_tournament?a=b%20c", IntentArgsHolder(bundle, "join_tournament").delegate.toString())
        // A null bundle gives a versioned path on the default host returned by i0_2.o().
        assertEquals("https://m.facebook.com/v16.0/dialog/share", IntentArgsHolder(null, "share").delegate.toString())
    }

    @Test
    fun smallRoles() {
        var seen: Configuration? = null
        val config = Configuration()
        IntentArgsHolder(object : AdView(context) {
            override fun onConfigurationChanged(c: Configuration?) { seen = c }
        }, 0).onConfigurationChanged(config)
        // The holder passes the exact Configuration instance on to the wrapped AdView.
        assertSame(config, seen)

        val supplier = object : ValueSupplier<Any?> { override fun get() = context }
        // get() answers the package name of the context that the supplier returns, not the context
        // itself.
        assertEquals(context.packageName, IntentArgsHolder(supplier, 0).get())

        val cause = IOException("x")
        // The given exception is kept as the cause of a new IOException with a fixed message.
        val e = assertThrows(IOException::class.java) { IntentArgsHolder(cause, 0).throwUserNotFound() }
        assertEquals("Could not find user", e.message)
        assertSame(cause, e.cause)

        val range = UriRange()
        val index = IntentArgsHolder(range, 0)
        assertSame(range, index.getPeer(5))
        // The expected list pins each answer for these inputs. For example, clampValue(3, 9) gives
        // 9 and getNextAvailableTime(2, 3) gives Long.MIN_VALUE + 1.
        assertEquals(listOf(0L, 1L, 0L, 9L, 0L, Long.MIN_VALUE + 1, 0L, 1L),
            listOf(index.getTimestamp(), index.computeDelta(2, 3), index.getDuration(4), index.clampValue(3, 9),
                index.getOffset(2, 3), index.getNextAvailableTime(2, 3), index.getElapsed(2, 3), index.getRemaining(7)))
    }

    @Test
    fun idAndState() {
        fun ids(id: String, state: Int) = IdAndState().apply { workId = id; this.state = state }
        assertEquals(ids("w", 2), ids("w", 2))
        assertNotEquals(ids("w", 2), ids("w", 3))
        // State 2 adds 1 to the hash and prints as RUNNING, so both go through a mapping of the
        // int state rather than its raw value.
        assertEquals("w".hashCode() * 31 + 1, ids("w", 2).hashCode())
        assertEquals("IdAndState(id=w, state=RUNNING)", ids("w", 2).toString())
    }
}
