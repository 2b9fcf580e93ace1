/*
 * Reads optional typed config values by key, yielding null when the looked-up node fails either
 * filter check; hasKey just asks the config whether the key exists.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

object ConfigReader {
    fun readString(config: Zga, key: String): String? {
        return config
            .Zc(key)
            .takeUnless { it.Zg() }
            ?.takeIf { it.Zn() }
            ?.getStringOrDefault()
    }

    fun readBoolean(config: Zga, key: String): Boolean? {
        return config
            .Zc(key)
            ?.takeUnless { it.Zg() }
            ?.takeIf { it.Zf() }
            ?.getBooleanOrDefault()
    }

    fun hasKey(config: Zga, key: String): Boolean {
        return config.Zd(key)
    }

}
