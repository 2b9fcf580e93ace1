/*
 * Kotlinx-serialization model of a package list whose capitalized keys map to host details; any
 * missing field falls back to an empty default.
 */
package com.jetbrains.toolbox.resharper.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackagesDto(
    @SerialName("HostInfo")
    val hostInfo: HostInfo = HostInfo()
) {
    @Serializable
    data class HostInfo(
        @SerialName("ShortName")
        val shortName: String = "",
        @SerialName("Hive")
        val hive: String = "",
        @SerialName("Wave")
        private val waveString: String = ""
    ) {
        /**
         * An empty or non-numeric Wave, such as "x", yields 0.
         */
        val wave: Int
            get() = waveString.toIntOrNull() ?: 0
    }
}
