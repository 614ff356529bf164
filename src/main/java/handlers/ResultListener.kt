package handlers

import channel.ResultSink
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

/**
 * Answers a method call from a task: kinds 7 (download) and 9 (delete) answer "success"; 8, 10 and
 * 12 answer the failure as an error.
 */
class ResultListener(private val reply: ResultSink, @JvmField val kind: Int) : OnSuccessListener<Any?>, OnFailureListener {
    override fun onSuccess(result: Any?) = reply.success("success")

    override fun onFailure(e: Exception) = reply.error("error", e.message, null)
}
