// Stand-in for the outside method-call handler: passes each call to the object it wraps.
package io.flutter.plugin.editing

import channel.CallHandler
import channel.Invocation
import channel.ResultSink

class a_2(@JvmField val a: Any?, b: Int) : CallHandler {
    override fun onMethodCall(call: Invocation, result: ResultSink) = (a as CallHandler).onMethodCall(call, result)
}
