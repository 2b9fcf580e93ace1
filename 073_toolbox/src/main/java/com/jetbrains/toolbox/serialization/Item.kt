/*
 * Serializable record tying an ActionType source and AppManifest options to a text label.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class Item(
        val source: ActionType,
        val options: AppManifest,
        val label: String
)
