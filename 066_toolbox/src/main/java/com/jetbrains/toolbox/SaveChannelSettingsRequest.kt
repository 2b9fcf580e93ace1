/*
 * Describes a saveChannelSettings request that names a channel by id and name and carries its
 * settings as a free-form JSON object. writeSelf writes the AbstractAction part, then the two
 * strings, then the object.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("saveChannelSettings")
class SaveChannelSettingsRequest(
    val channelId: String,
    val name: String,
    val settings: JsonObject,
) : AbstractAction() {

    companion object {
        @JvmStatic
        fun writeSelf(
            self: SaveChannelSettingsRequest,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            AbstractAction.writeSelf(self = self, output = output, serialDesc = serialDesc)
            output.encodeStringElement(descriptor = serialDesc, index = 0, value = self.channelId)
            output.encodeStringElement(descriptor = serialDesc, index = 1, value = self.name)
            // The settings go through JsonObject.serializer() rather than being flattened to a
            // string, so their nested structure is kept. That serializer works only with a Json
            // encoder.
            output.encodeSerializableElement(
                descriptor = serialDesc,
                index = 2,
                serializer = JsonObject.serializer(),
                value = self.settings,
            )
        }
    }
}
