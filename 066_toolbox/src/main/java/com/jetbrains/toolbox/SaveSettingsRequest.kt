/*
 * Describes a saveSettings request that wraps a SettingsData value. Its encoding goes through
 * SettingsSerializer, both for the generated serializer via the property annotation and in the
 * hand-written writeSelf.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("saveSettings")
class SaveSettingsRequest(
    @Serializable(with = SettingsSerializer::class)
    val storage: SettingsData,
) : AbstractAction() {

    companion object {
        @JvmStatic
        fun writeSelf(
            self: SaveSettingsRequest,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            AbstractAction.writeSelf(self = self, output = output, serialDesc = serialDesc)
            // SettingsSerializer is passed explicitly here so this path uses the same serializer
            // as the @Serializable(with) choice on storage.
            output.encodeSerializableElement(
                descriptor = serialDesc,
                index = 0,
                serializer = SettingsSerializer,
                value = self.storage,
            )
        }
    }
}
