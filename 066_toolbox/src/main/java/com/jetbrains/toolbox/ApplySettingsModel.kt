/*
 * Action carrying a name, a path and an ItemModel of settings, serialized under the name
 * "applySettingsModel".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import com.jetbrains.toolbox.serialization.ItemModel

@Serializable
@SerialName("applySettingsModel")
class ApplySettingsModel(
    val name: String,
    val path: String,
    val settings: ItemModel
) : AbstractAction() {
}
