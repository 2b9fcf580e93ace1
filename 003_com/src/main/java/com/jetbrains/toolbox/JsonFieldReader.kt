/*
 * Reads single fields of an fR config by key. Each read returns null when the node's n() check
 * holds or its kind check fails (l() for strings, m() for booleans); otherwise it converts the
 * node.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class JsonFieldReader {

    fun readString(config: fR, key: String): String? {
        val node: fN = config.a(key)
        if (node.n()) return null
        if (node.l()) {
            return asString(node)
        }
        return null
    }

    fun readBoolean(config: fR, key: String): Boolean? {
        val node = config.a(key)
        if (node == null || node.n()) return null
        if (node.m()) {
            return asBoolean(node)
        }
        return null
    }

    fun containsKey(config: fR, key: String) : Boolean {
        return config.e(key)
    }
}
