/*
 * Data class holding two JSON objects, a header and a body. Its companion writer emits the
 * ConfigBase part and then both objects.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonObject

@Serializable
data class UpdateEvent(private val header: JsonObject, private val body: JsonObject) : ConfigBase() {

    companion object {
        /**
         * writeBase runs first, then header is written as element 0 and body as element 1.
         */
        fun `write$Self`(self: UpdateEvent, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            ConfigBase.writeBase(self, output, serialDesc)
            output.encodeSerializableElement(serialDesc, 0, JsonObject.serializer(), self.header)
            output.encodeSerializableElement(serialDesc, 1, JsonObject.serializer(), self.body)
        }
    }
}
