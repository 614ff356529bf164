/*
 * Tests ModelLoader and the task continuation that IntentArgsHolder builds around it. load()
 * checks for the model file on each call. The continuation turns every download outcome into a
 * ModelException. A failed task grows the loader's backoff delay, a finished download resets it to
 * 0, and an unfinished one leaves it as is.
 */
package translate

import app.work.progress.IntentArgsHolder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import errors.ModelException
import java.io.File
import java.io.IOException
import logging.DownloadStatus
import mlcommon.InlineExecutor
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelLoaderTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * lazy because tmp.root can only be read after the rule has created the folder for the test.
     */
    private val file by lazy { File(tmp.root, "de") }
    private val loader by lazy { ModelLoader(file, InlineExecutor.INSTANCE) }

    @Test
    fun loadChecksTheDownloadEachTime() {
        assertEquals("Model not downloaded.", loader.load().exception?.message)
        file.writeText("model")
        // The same loader now succeeds, so a missing file from the first call is not remembered.
        assertTrue(loader.load().isSuccessful)
    }

    @Test
    fun failureGrowsTheBackoffAndDownloadResetsIt() {
        val check = IntentArgsHolder(loader, 5)
        fun fails(task: Task<Any?>) = assertThrows(ModelException::class.java) { check.then(task) }.message
        assertEquals("Model not downloaded.", fails(Tasks.forException(IOException())))
        val grown = loader.backoff.delay
        // After one failure, the delay lies between 1 and 2.
        assertTrue(grown in 1.0..2.0)
        assertEquals("Model not downloaded.", fails(Tasks.forResult(DownloadStatus(false))))
        assertEquals(grown, loader.backoff.delay, 0.0)
        // A finished download resets the backoff, but the check still fails because no file was
        // written.
        assertEquals("No existing model file", fails(Tasks.forResult(DownloadStatus(true))))
        assertEquals(0.0, loader.backoff.delay, 0.0)
    }
}
