/*
 * Holds disk space figures plus an optional low-space warning.
 */
package com.jetbrains.toolbox.viewmodel.settings

import org.tinylog.kotlin.Logger

data class StorageInfo(val availableBytes: Long, val totalBytes: Long, val lowResourceWarning: String?) {
    init {
        // Available space above total is only logged, so the object is still built with the
        // inconsistent values.
        if (availableBytes > totalBytes) Logger.error { "availableByte=$availableBytes should be less than totalByte=$totalBytes" }
    }
}
