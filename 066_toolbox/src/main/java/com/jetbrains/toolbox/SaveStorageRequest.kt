/*
 * Describes a saveStorage request with three optional parts, a config object, a path and an
 * arbitrary JSON payload, each defaulting to null. writeSelf writes the AbstractAction part and
 * then each present element at indices 0 to 2. An absent element is written as null only when the
 * encoder is set to encode defaults; otherwise it is left out.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("saveStorage")
class SaveStorageRequest(
    val configObject: JsonObject? = null,
    val path: String? = null,
    val payload: JsonElement? = null,
) : AbstractAction() {

    companion object {
        @JvmStatic
        fun writeSelf(
            self: SaveStorageRequest,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            AbstractAction.writeSelf(self = self, output = output, serialDesc = serialDesc)
            // Elements holding their default (null) are written only if the encoder asks for defaults
            if (self.configObject != null || output.shouldEncodeElementDefault(descriptor = serialDesc, index = 0)) {
                output.encodeNullableSerializableElement(
                    descriptor = serialDesc,
                    index = 0,
                    serializer = JsonObject.serializer(),
                    value = self.configObject,
                )
            }
            if (self.path != null || output.shouldEncodeElementDefault(descriptor = serialDesc, index = 1)) {
                // Nullable encoding lets a null path be written explicitly when defaults are
                // requested.
                output.encodeNullableSerializableElement(
                    descriptor = serialDesc,
                    index = 1,
                    serializer = String.serializer(),
                    value = self.path,
                )
            }
            if (self.payload != null || output.shouldEncodeElementDefault(descriptor = serialDesc, index = 2)) {
                // JsonElement.serializer() accepts any JSON value here, not only objects, unlike
                // configObject.
                output.encodeNullableSerializableElement(
                    descriptor = serialDesc,
                    index = 2,
                    serializer = JsonElement.serializer(),
                    value = self.payload,
                )
            }
        }
    }
}
