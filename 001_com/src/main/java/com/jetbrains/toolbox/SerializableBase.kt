/*
 * Sealed serializable base; its companion's defaultCode returns 97 only while the mutable flag is
 * 0, otherwise 0.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
sealed class SerializableBase {

    companion object {

        @JvmStatic
        var flag: Int = 110

        @JvmStatic
        fun defaultCode(): Int {
            if (flag == 0)
                return 97
            return 0
        }
    }
}
