package app.work.progress

import androidx.work.impl.WorkDatabase_Impl

/**
 * The work-progress insertion adapter of the database; kind 3 is the only one built.
 */
class InsertAdapter(db: WorkDatabase_Impl, @JvmField val kind: Int)
