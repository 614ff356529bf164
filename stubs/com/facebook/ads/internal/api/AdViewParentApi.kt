// Plain stand-in for the ad SDK's view-parent callback: the ad SDK is not rebuilt.
package com.facebook.ads.internal.api

import android.content.res.Configuration

interface AdViewParentApi {
    fun onConfigurationChanged(configuration: Configuration?)
}
