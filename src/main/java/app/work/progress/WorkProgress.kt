package app.work.progress

import work.WorkData

/**
 * The workSpecId indicates the associated WorkSpec.
 */
class WorkProgress(@JvmField val workSpecId: String, @JvmField val progress: WorkData)
