/*
 * Builds serializable tool-list entries from either a locally installed feed item or a remote feed
 * item, and orders them for display. Local entries are always marked installed and keep their
 * detected flag. Remote entries are never installed and keep the default empty channel id and
 * false detected flag. Sorting applies the installed and detected ordering first, then falls back
 * to the title.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.LocalFeedItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An entry in the tool list. Installed items sort before the others; among installed items
 * the ones that are not detected come first.
 */
@Serializable
data class OpenItem(
    val key: String,
    @SerialName(value = "id") val applicationType: String,
    @SerialName(value = "channel_id") val channelId: String = "",
    @SerialName(value = "is_installed") val installed: Boolean,
    @SerialName(value = "is_detected") val detected: Boolean = false,
    val title: String,
    @SerialName(value = "icon_url") val iconUrl: String,
    val build: String
) : Comparable<OpenItem> {

    /**
     * Each tie falls to a case-sensitive title comparison, so two installed, undetected items
     * "Rider" and "CLion" sort "CLion" first.
     */
    override fun compareTo(other: OpenItem) = when (installed) {
        true -> when {
            !other.installed -> -1
            detected != other.detected -> if (detected) 1 else -1
            else -> title.compareTo(other.title)
        }
        false -> when (other.installed) {
            true -> 1
            else -> title.compareTo(other.title)
        }
    }


    companion object {
        /**
         * The key joins the feed item's application type and channel id with a middle dot. An
         * empty customName falls back to the full name and version.
         */
        fun fromFeedItem(baseItem: LocalFeedItem, customName: String) =
            OpenItem(
                key = "${baseItem.feedItem.applicationType}·${baseItem.channel.channelId}",
                applicationType = baseItem.applicationType,
                channelId = baseItem.channelId,
                installed = true,
                detected = baseItem.isDetected,
                title = customName.ifEmpty {
                    baseItem.feedItem.presentableFullNameAndVersion
                },
                iconUrl = baseItem.feedItem.iconUrl,
                build = baseItem.build
            )

        /**
         * The key suffix is the remote item's hashCode rather than a channel id, since remote
         * entries carry no channel.
         */
        fun fromFeedItem(baseItem: RemoteFeedItem, customName: String = "") =
            OpenItem(
                key = "${baseItem.applicationType}·${baseItem.hashCode()}",
                applicationType = baseItem.applicationType,
                installed = false,
                title = customName.ifEmpty { baseItem.presentableFullNameAndVersion },
                iconUrl = baseItem.iconUrl,
                build = baseItem.build
            )
    }
}
