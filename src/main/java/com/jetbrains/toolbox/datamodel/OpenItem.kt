/*
 * Holds one openable item as a serializable record, maps snake_case keys to properties, and orders
 * items through one shared comparator.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * channel_id, is_detected and icon may be absent when decoding; isRemote is private yet still
 * serialized.
 */
@Serializable
data class OpenItem(
    val key: String,
    @SerialName("id") val applicationType: ApplicationType,
    @SerialName("channel_id") val channelId: String = "",
    @SerialName("is_installed") val installed: Boolean,
    @SerialName("is_detected") val detected: Boolean = false,
    val title: String,
    val icon: ImageData? = null,
    val build: BuildNumber,
    @SerialName("project_last_modified") val projectLastModified: Instant,
    @SerialName("is_remote") private val isRemote: Boolean,
) : Comparable<OpenItem> {
    companion object {
        /**
         * Keys apply in turn: not-installed before installed, then detected before undetected,
         * then older projectLastModified, then title.
         */
        private val openItemComparator = compareBy<OpenItem>(
            { it.installed },
            { !it.detected },
            { it.projectLastModified },
            { it.title },
        )
    }

    /**
     * Two installed items, one detected, compare negative for the detected one.
     */
    override fun compareTo(other: OpenItem): Int = openItemComparator.compare(this, other)
}
