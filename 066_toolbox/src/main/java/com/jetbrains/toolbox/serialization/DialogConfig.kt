/*
 * Serializable root holding a dialog's texts under the "texts" key.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class DialogConfig(
    val texts: DialogTexts,
)
