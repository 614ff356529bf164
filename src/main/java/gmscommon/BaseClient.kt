/*
 * An API client that gives its minimum Play services version and whether it needs Play services.
 */
package gmscommon

import api.ApiClient

open class BaseClient(private val minApkVersion: Int, private val needsServices: Boolean = true) : ApiClient {
    fun requiresGooglePlayServices(): Boolean = needsServices

    fun getMinApkVersion(): Int = minApkVersion
}
