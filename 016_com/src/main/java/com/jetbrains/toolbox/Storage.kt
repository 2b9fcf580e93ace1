/*
 * Base for config persistence keyed by ChannelLocation, with helpers that read typed values from
 * an fR by path. Subclasses supply load and store, and loadInto chains them for read-modify-write.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

abstract class Storage {
    companion object ConfigReader {
        fun readString(config: fR, path: String): String? {
            val value: fN = config.a(path)
            // The result is non-null only when n() is false and l() is true.
            if (!value.n()&& value.l()) {
                return getString(value)
            }
            return null
        }

        fun readBoolean(config: fR, path: String): Boolean? {
            val value: fN? = config.a(path)
            if (value != null&&!value.n()&&value.m()) {
                return getBoolean(value)
            }
            return null
        }

        fun contains(config: fR, path: String): Boolean {
            return config.e(path)
        }
    }

    abstract fun load(identifier: ChannelLocation): fR?

    abstract fun store(identifier: ChannelLocation, updated: fR)

    fun loadById(identifier: InstalledApp): fR?=load(identifier.location)

    fun storeById(identifier: InstalledApp, updated: fR) = store(identifier.location, updated)

    fun loadInto(identifier: ChannelLocation, updater: (fR) -> Unit){
        // When load returns null, neither the updater nor store runs.
        val builder=load(identifier)?:return
        updater(builder)
        // The same object the updater changed is stored back.
        store(identifier, builder)
    }
}
