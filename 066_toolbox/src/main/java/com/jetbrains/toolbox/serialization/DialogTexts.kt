/*
 * Holds a dialog's four strings; the private fields still serialize but are hidden from other
 * code.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DialogTexts(
    private val title: String,
    private val message: String,
    @SerialName("confirm_text")
    private val confirmText: String,
    @SerialName("cancel_text")
    private val cancelText: String,
)
