/*
 * Robolectric tests of the roles MultiPurposeHandler takes, depending on its kind and constructor
 * arguments: stack trace trimming, extractor loading, task-source cleanup, fragment event
 * dispatch, parser wrapping, component pairs, Play services status, a process lock, event
 * encoding, backend factories, rollout states and motion event popping. Each test builds a handler
 * and compares its results with hand-worked values.
 */
package app.multi

import android.content.pm.PackageInfo
import android.util.LongSparseArray
import android.view.*
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.gms.tasks.TaskCompletionSource
import configerrors.ConfigClientException
import configstore.*
import embedding.EventId
import extension.ExtensionConstructorLoader
import extractor.StreamExtractor
import fragment.*
import gmscommon.BaseClient
import inject.ValueSupplier
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.util.PriorityQueue
import metadata.EmbeddedEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import playlist.*
import rollouts.Assignment
import scheduling.*
import shared.Composite
import stacktrace.TrimmingStrategy

/**
 * Loaded by name in the extractor test, which reads arg back to see that the constructor received
 * "x".
 */
class Extr(@JvmField val arg: String) : StreamExtractor

@RunWith(RobolectricTestRunner::class)
class HandlerRolesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun trimsLongTraces() {
        var seen: Any? = null
        val h = MultiPurposeHandler(arrayOf<TrimmingStrategy>(object : TrimmingStrategy {
            override fun getTrimmedStackTrace(stackTrace: Array<StackTraceElement?>) = stackTrace.also { seen = it }
        }))
        // Builds n frames named m0 to m(n-1), so each position in the result can be traced by
        // name.
        val trace = { n: Int -> Array<StackTraceElement?>(n) { StackTraceElement("C", "m$it", null, it) } }
        val short = trace(1024)
        val long = trace(3000)
        // A trace of exactly 1024 frames comes back as the very same array.
        assertSame(short, h.getTrimmedStackTrace(short))
        val out = h.getTrimmedStackTrace(long)
        // The inner strategy receives the untrimmed 3000-frame array.
        assertSame(long, seen)
        // Of 3000 frames, indices 0 to 511 and 2488 to 2999 are kept (3000 - 512 = 2488), so
        // position 512 holds m2488 and the result has 1024 frames.
        assertEquals(listOf("m0", "m511", "m2488", "m2999", 1024), listOf(0, 511, 512, 1023).map { out[it]!!.methodName } + out.size)
    }

    @Test fun extractorMissingClassStickyOtherFailureRetried() {
        val good = ExtensionConstructorLoader("app.multi.Extr", String::class.java)
        val missing = MultiPurposeHandler(ExtensionConstructorLoader("app.multi.Nope"))
        // A class that cannot be found yields null.
        assertNull(missing.createExtractor())
        missing.primary = good
        // The result stays null even after a working loader is put in primary, so the
        // missing-class outcome is kept.
        assertNull(missing.createExtractor("x"))
        val broken = MultiPurposeHandler(ExtensionConstructorLoader("java.lang.String"))
        // A load failure of any other kind throws.
        assertThrows(RuntimeException::class.java) { broken.createExtractor() }
        broken.primary = good
        // After such a failure, the next call tries again and builds Extr with "x".
        assertEquals("x", (broken.createExtractor("x") as Extr).arg)
    }

    @Test fun finishedTaskLeavesSourceMap() {
        val source = TaskCompletionSource<Any?>()
        val sources = mutableMapOf<Any?, Any?>(source to 1, "other" to 2)
        // The listener runs inline through the { it.run() } executor, so the map is already
        // updated when setException returns.
        source.task.addOnCompleteListener({ it.run() }, MultiPurposeHandler(Composite(5, null, sources), source))
        source.setException(Exception())
        // An exceptional completion counts as finished: only the finished source's entry leaves
        // the map.
        assertEquals(setOf("other"), sources.keys)
    }

    @Test fun fragmentEventsReachRootManager() {
        val root = FragmentRegistry(FragmentHost(null), null)
        val f = FragmentNode(FragmentRegistry(FragmentHost(null), FragmentNode(root)))
        val d = FragmentRegistry(FragmentHost(null), f).lifecycleDispatcher
        // a callback registered at the root alone: reaching it throws
        (root.lifecycleDispatcher.secondary as MutableList<Any?>).add(Any())
        // Arguments are picked by parameter type, so each dispatch method gets a node, a view or
        // false, as it declares.
        val args = mapOf(FragmentNode::class.java to f, View::class.java to View(app), Boolean::class.java to false)
        val calls = MultiPurposeHandler::class.java.methods.filter { it.name.startsWith("dispatchFragment") }
        // Pins the count, so that the loop below covers every dispatch method.
        assertEquals(14, calls.size)
        for (m in calls) {
            val e = assertThrows(InvocationTargetException::class.java) { m.invoke(d, *m.parameterTypes.map { args[it] }.toTypedArray()) }
            // Reflection wraps what the call throws; only the root's list holds the non-callback,
            // so a ClassCastException cause shows that the event reached the root from d.
            assertTrue(m.name, e.cause is ClassCastException)
        }
    }

    @Test fun parsersWrappedWithKeys() {
        val inner = Composite(0)
        val keys = listOf(1)
        val h = MultiPurposeHandler(19, keys, object : ParserFactory {
            override fun createParser() = inner
            override fun createMediaParser(multivariant: MultivariantPlaylist, media: MediaPlaylist) = inner
        })
        for (p in listOf(h.createParser(), h.createMediaParser(object : MultivariantPlaylist {}, object : MediaPlaylist {}))) {
            p as Composite
            // Both the plain and the media parser come back as kind-19 Composites holding the
            // factory's parser and the same key list.
            assertEquals(listOf(19, inner, keys), listOf(p.kind, p.primary, p.secondary))
        }
    }

    @Test fun componentPairFetchedEachCall() {
        var calls = 0
        val src = object : ValueSupplier<Any?> { override fun get(): Any? = object : Component {}.also { calls++ } }
        val h = MultiPurposeHandler(26, src, src)
        assertNotSame((h.get() as ComponentPair).first, (h.get() as ComponentPair).first)
        // Two get() calls each read both suppliers (2 × 2 = 4), and their first Components differ,
        // so nothing is cached between calls.
        assertEquals(4, calls)
    }

    @Test fun servicesStatusCached() {
        val pm = shadowOf(app.packageManager)
        val gms = "com.google.android.gms"
        val h = MultiPurposeHandler(13)
        // With the second argument false, required version 100 gives 0, while the default gives 1.
        assertEquals(0, h.findOrCreate(app, BaseClient(100, false)))
        assertEquals(1, h.findOrCreate(app, BaseClient(100)))
        pm.installPackage(PackageInfo().apply { packageName = gms; versionCode = 300 })
        // Installing version 300 does not change the answer for the version already asked about.
        assertEquals(1, h.findOrCreate(app, BaseClient(100)))
        assertEquals(2, h.findOrCreate(app, BaseClient(400)))
        assertEquals(0, h.findOrCreate(app, BaseClient(300)))
        pm.removePackage(gms)
        // After the package is removed, a version below the 300 seen earlier still gives 0, while
        // 350, above it, gives 1.
        assertEquals(0, h.findOrCreate(app, BaseClient(200)))
        assertEquals(1, h.findOrCreate(app, BaseClient(350)))
    }

    @Test fun lockOncePerProcessUntilReleased() {
        val lock = MultiPurposeHandler.acquire(app)!!
        // A second acquire in the same process gets null while the first lock is held.
        assertNull(MultiPurposeHandler.acquire(app))
        lock.release()
        // After release, acquire succeeds again; that lock is released too, so later tests can
        // take it.
        MultiPurposeHandler.acquire(app)!!.release()
    }

    @Test fun encodesEvent() {
        val h = MultiPurposeHandler(12)
        // An earlier encode must leave no trace in the next result.
        h.encode(EmbeddedEvent("old", "x", 0, 0, byteArrayOf(9)))
        // Each string's bytes are followed by a 0 byte, then come two big-endian 8-byte longs and
        // the payload: 2 + 2 + 8 + 8 + 2 = 22 bytes.
        val expected = ByteBuffer.allocate(22).put(byteArrayOf(97, 0, 98, 0)).putLong(1000).putLong(7).put(byteArrayOf(1, 2))
        assertArrayEquals(expected.array(), h.encode(EmbeddedEvent("a", "b", 1000, 7, byteArrayOf(1, 2))))
    }

    @Test fun backendFactoryByManifestName() {
        val h = MultiPurposeHandler(app, 3)
        assertTrue(h.getFactory("cct") is CctBackendFactory)
        // An unknown name gives null, not an error.
        assertNull(h.getFactory("other"))
    }

    @Test fun rolloutsFromActiveDefaultsOrEmpty() {
        // Builds one rollout as lenient JSON; org.json accepts the unquoted names and values.
        val r = { id: String, keys: String -> "{rolloutId:$id,variantId:v,affectedParameterKeys:[$keys]}" }
        val p = { c: String, rs: String -> ConfigPayload(JSONObject(c), JSONArray("[$rs]"), 4) }
        val active = p("{a:1}", r("x", "a,d") + "," + r("y", "d") + "," + r("z", "z"))
        val h = MultiPurposeHandler(2, ConfigCache(p("{a:0,d:2}", "")), ConfigCache(active))
        // Values come from the active config first (a = "1"), then from the defaults (d = "2"),
        // else are empty (z = ""). Each assignment carries the payload's template version, 4.
        val expected = setOf(Assignment("x", "v", "a", "1", 4), Assignment("y", "v", "d", "2", 4), Assignment("z", "v", "z", "", 4))
        assertEquals(expected, h.buildRolloutsState(active).assignments)
        // A rollout with no rolloutId makes the build fail with ConfigClientException.
        assertThrows(ConfigClientException::class.java) { h.buildRolloutsState(p("{}", "{variantId:v,affectedParameterKeys:[a]}")) }
    }

    @Test fun popDropsOlderKeepsNewer() {
        val h = MultiPurposeHandler(0)
        val events = h.primary as LongSparseArray<MotionEvent>
        val ids = h.secondary as PriorityQueue<Long>
        // Stores events at times 3, 5 and 7, each keyed and queued by its own time.
        for (id in 3L..7L step 2) {
            events.put(id, MotionEvent.obtain(0, id, 0, 0f, 0f, 0))
            ids.add(id)
        }
        assertEquals(5L, h.pop(EventId(5))!!.eventTime)
        // Popping 5 also removes the older event 3, and the queue keeps only 7, whose event stays
        // in the map.
        assertEquals(listOf(null, 7L, 7L), listOf(events.get(3), events.get(7)?.eventTime) + ids)
    }
}
