package modelmanager

/** The model managers, one for each model type. */
class ModelManager(@JvmField val managers: Map<Class<*>, translate.ModelManager>) {
    fun managerFor(type: Class<*>): translate.ModelManager = managers.getValue(type)
}

/** Whether a download may only run on Wi-Fi. */
class DownloadRequirements(@JvmField val wifiRequired: Boolean)
