/*
 * Abstract store of fR nodes keyed by ChannelLocation, with key-based and read-modify-write
 * helpers built on load and store, and companion readers for single values in a node.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

abstract class DataStore {
    abstract fun load(location: ChannelLocation): fR?
    abstract fun store(location: ChannelLocation, node: fR)

    fun loadByKey(info: ChannelInfo2): fR? = load(info.location)
    fun storeByKey(info: ChannelInfo2, node: fR) = store(info.location, node)

    fun loadAndApply(location: ChannelLocation, onLoaded: (fR) -> Unit) {
        // If load yields null, nothing is stored. Otherwise onLoaded runs before store, so its
        // changes to the node are written back.
        load(location)?.let {
            onLoaded(it)
            store(location, it)
        }
    }

    companion object ConfigReader {
        fun getString(node: fR, key: String): String? {
            val value: fN = node.a(key)
            // Yields null unless the value passes both checks.
            return if (!value.n() && value.l()) getString(value) else null
        }

        fun getOptionalBoolean(node: fR, key: String): Boolean? {
            val value = node.a(key)
            return when {
                value == null || value.n() || !value.m() -> null
                else -> getBoolean(value)
            }
        }

        fun has(node: fR, key: String): Boolean = node.d(key)
    }
}
