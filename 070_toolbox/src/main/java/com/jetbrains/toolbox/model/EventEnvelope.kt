/*
 * Holds one event as a list of event ids plus three JSON objects (event data, context and extras),
 * all defaulting to empty, so any subset may be omitted when decoding. The companion write emits
 * the four properties at element indices 0 to 3 in declaration order; the caller is expected to
 * open the structure before calling it and close it afterwards. Only event_id and event_data get
 * custom serial names; the other two keep their property names.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.emptyObject

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Serializable
data class EventEnvelope(

    @SerialName(value = "event_id") val eventIds: List<String> = emptyList(),

    @SerialName(value = "event_data") val eventData: JsonObject = emptyObject,
    val eventContext: JsonObject = emptyObject,
    val extras: JsonObject = emptyObject,
) {
    companion object {
        // Properties equal to their defaults are only written when the format asks for defaults.
        @JvmStatic
        fun write(self: EventEnvelope, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            with(output) {
                // The check uses list equality against a new empty list, so any empty eventIds
                // counts as the default and is skipped, unless the encoder asks for defaults.
                if ((self.eventIds != emptyList<String>()) || output.shouldEncodeElementDefault(serialDesc, 0)) {
                    output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(StringSerializer), self.eventIds)
                }
                // Indices 1 to 3 must stay in step with the order of the constructor parameters,
                // because the descriptor assigns element slots by that order.
                if ((self.eventData != emptyObject) || output.shouldEncodeElementDefault(serialDesc, 1)) {
                    output.encodeSerializableElement(serialDesc, 1, JsonObjectSerializer, self.eventData)
                }
                if ((self.eventContext != emptyObject) || output.shouldEncodeElementDefault(serialDesc, 2)) {
                    output.encodeSerializableElement(serialDesc, 2, JsonObjectSerializer, self.eventContext)
                }
                if ((self.extras != emptyObject) || output.shouldEncodeElementDefault(serialDesc, 3)) {
                    output.encodeSerializableElement(serialDesc, 3, JsonObjectSerializer, self.extras)
                }
            }
        }
    }
}
