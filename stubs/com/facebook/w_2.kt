// Stand-in for the outside SDK's settings class: the graph version used in dialog paths.
package com.facebook

object w_2 {
    @JvmStatic
    fun d(): String = "v16.0"
}
