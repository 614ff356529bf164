package extension

import extractor.StreamExtractor
import java.lang.reflect.Constructor

/** Loads an optional extractor extension by class name and finds its constructor. */
class ExtensionConstructorLoader(private val className: String, private vararg val parameterTypes: Class<*>) {
    fun loadConstructor(): Constructor<*> =
        Class.forName(className).asSubclass(StreamExtractor::class.java).getConstructor(*parameterTypes)
}
