package configstore

import org.json.JSONArray
import org.json.JSONObject

/** A config container: parameter values, rollouts metadata and template version. */
class ConfigPayload(@JvmField val configs: JSONObject, @JvmField val rollouts: JSONArray, @JvmField val templateVersion: Long)

/** Holds the current container of one config set (active or defaults). */
class ConfigCache(private val current: ConfigPayload?) {
    fun getCurrent(): ConfigPayload? = current
}
