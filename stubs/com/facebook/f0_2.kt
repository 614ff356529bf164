// Stand-in for the outside HTTP header builder: b(name, value) adds a header.
package com.facebook

class f0_2 {
    @JvmField val a = ArrayList<String>()

    fun b(name: String, value: String): f0_2 {
        a += name
        a += value
        return this
    }
}
