package boundary

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

object ReflectionUtil {
    /** The boundary interface [c] as a proxy whose calls go to [handler]. */
    @JvmStatic
    fun <T : Any> castTo(c: Class<T>, handler: InvocationHandler?): T? = BoundaryInterfaceReflectionUtil.castToSuppLibClass(c, handler)
}
