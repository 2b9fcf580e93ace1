/*
 * Serializable progress record; no field has a default, so decoding needs all four keys, with
 * progressId read from progress_id.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgressItem(
        val enabled: Boolean,
        @SerialName("progress_id")
        val progressId: String,
        val message: String,
        val visible: Boolean
)
