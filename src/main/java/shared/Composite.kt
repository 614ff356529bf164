package shared

import mlcommon.KitContext
import modelmanager.ModelManager
import parser.PayloadParser
import translate.LanguageModel
import translateinternal.ModelStore

/**
 * Multi-purpose pair. Kind 26: the model manager and the model store of the translation channel;
 * kind 19: a playlist parser and its stream keys; kind 5: secondary is the shared map of task sources.
 */
class Composite(@JvmField val kind: Int, @JvmField var primary: Any?, @JvmField var secondary: Any?) : PayloadParser {
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            26 -> {
                primary = KitContext.getInstance().get(ModelManager::class.java)
                secondary = KitContext.getInstance().get(ModelStore::class.java)
            }
        }
    }

    /** Kind 26: whether the model's file is in the store. */
    fun isDownloaded(model: LanguageModel): Any? = (secondary as ModelStore).index.lookup(model, false).location.resolve().exists()
}
