package app.work.progress

import androidx.work.Data

/**
 * The workSpecId indicates the associated WorkSpec.
 */
class WorkProgress(@JvmField val workSpecId: String, @JvmField val progress: Data)
