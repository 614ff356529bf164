// Plain stand-in for the ad SDK's banner view: the ad SDK is not rebuilt.
package com.facebook.ads

import android.content.Context
import android.content.res.Configuration
import android.widget.RelativeLayout

open class AdView(context: Context) : RelativeLayout(context) {
    companion object {
        @JvmStatic
        fun `access$001`(view: AdView, configuration: Configuration?) {
            view.onConfigurationChanged(configuration)
        }
    }
}
