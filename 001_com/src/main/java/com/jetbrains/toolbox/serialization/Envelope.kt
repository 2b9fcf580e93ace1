/*
 * Serializable module-internal wrapper holding one ConfirmationDialogData under the "payload" key.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
internal data class Envelope(
    val payload: ConfirmationDialogData
)
