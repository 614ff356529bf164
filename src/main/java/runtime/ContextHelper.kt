/*
 * ContextHelper takes a Context but keeps no field of it.
 */
package runtime

import android.content.Context

class ContextHelper(context: Context)
