/*
 * Pairs an application id with a channel id, serialized under snake_case keys, and offers an
 * all-empty instance plus a space-joined text form.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationIdAndChannel(@SerialName("application_id") val applicationId: String, @SerialName("channel_id") val channelId: String) {
    /**
     * True only when both ids are empty, so an instance with just one empty id is not treated as
     * empty.
     */
    val isEmpty: Boolean
        get() = applicationId.isEmpty() && channelId.isEmpty()

    companion object {
        val Empty: ApplicationIdAndChannel = ApplicationIdAndChannel("", "")
    }

    override fun toString(): String {
        return "$applicationId $channelId"
    }
}
