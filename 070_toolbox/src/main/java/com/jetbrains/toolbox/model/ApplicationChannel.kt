/*
 * Pairs an application id with a channel id; EMPTY is the instance where both ids are empty.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs

@Gs
data class ApplicationChannel(@Gr("application_id") val applicationId: String, @Gr("channel_id") val channelId: String) {
    fun isEmpty(): Boolean {
        // True only when both ids are empty.
        return applicationId.isEmpty() && channelId.isEmpty()
    }

    companion object {
        val EMPTY = ApplicationChannel("", "")
    }
}
