// Stand-in for the outside invocation handler: calls the wrapped object's method of the same name.
package com.facebook.ads.internal.dynamicloading

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

class g_2(a: Any?, b: Int) : InvocationHandler by BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(a)!!
