/*
 * Carries a settings model to apply, addressed by a settings id and key, as a polymorphic
 * BaseSetting named applySettingsModel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SettingsModel
import com.jetbrains.toolbox.model.SettingsModelSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("applySettingsModel")
class ApplySettingsModel(
        val settingsId: String,
        val settingsKey: String,
        val model: SettingsModel) : BaseSetting() {
    companion object {
        @JvmStatic fun writeSelf(self: ApplySettingsModel, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseSetting.writeSelf(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.settingsId)
            output.encodeStringElement(serialDesc, 1, self.settingsKey)
            // The model is written through SettingsModelSerializer, which is named here
            // explicitly. All three elements are required, so none of them is skipped as a
            // default.
            output.encodeSerializableElement(serialDesc, 2, SettingsModelSerializer, self.model)
        }
    }
}
