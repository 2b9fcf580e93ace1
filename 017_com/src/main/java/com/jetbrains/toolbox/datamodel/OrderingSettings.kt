/*
 * Holds two serializable lists of application id and channel pairs; either list defaults to empty
 * when absent from input.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class OrderingSettings(
    val local: List<ApplicationIdAndChannel> = emptyList(),
    val manual: List<ApplicationIdAndChannel> = emptyList()
) {
    /**
     * Appends fixed separator literals before the local list and before the manual list.
     */
    override fun toString(): String = StringBuilder("\u000E作").append(local)
        .append("\u000E簡")
        .append(this.manual)
        .append("").toString()
}
