/*
 * Represents an event with a group, a name and an arbitrary JSON payload, serialized as the
 * BaseSetting subtype fusEvent.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("fusEvent")
class FusEvent(
        val eventGroup: String,
        val eventName: String,
        val eventData: JsonObject) : BaseSetting() {
    companion object {
        @JvmStatic fun writeSelf(self: FusEvent, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseSetting.writeSelf(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.eventGroup)
            output.encodeStringElement(serialDesc, 1, self.eventName)
            // Unlike ActivateApplication's parameters, eventData is non-null and always encoded,
            // so an empty payload still needs an empty JsonObject.
            output.encodeSerializableElement(serialDesc, 2, JsonObject.serializer(), self.eventData)
        }
    }
}
