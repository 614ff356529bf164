package translateinternal

import android.content.Context
import translate.LanguageModel
import java.io.File

/** Where models are stored: one file per language in the app's storage. */
class ModelStore(context: Context) {
    @JvmField val index = Index(File(context.filesDir, "translate_models"))

    class Index(private val dir: File) {
        /** A partial entry is the file a download writes before it is complete. */
        fun lookup(model: LanguageModel, partial: Boolean) = Entry(Location(File(dir, if (partial) "${model.language}.part" else "${model.language}")))
    }

    class Entry(@JvmField val location: Location)

    class Location(private val file: File) {
        /** The file, its folder made. */
        fun resolve(): File = file.also { it.parentFile?.mkdirs() }
    }
}
