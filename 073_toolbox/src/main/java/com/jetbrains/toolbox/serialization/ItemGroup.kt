/*
 * Holds a required list of SettingsRecord values with an optional metadata message and label, and
 * writes those fields through a composite encoder for ItemGroupSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.a.ListSerializer
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
data class ItemGroup(val items: List<SettingsRecord>, val metadata: EventMessage? = null, val label: String = "") {
    companion object {
    @JvmStatic fun write(self: ItemGroup, output: CompositeEncoder, serialDesc: SerialDescriptor) {
        output.encodeSerializableElement(serialDesc, 0, ListSerializer(SettingsRecordSerializer), self.items)
        // Optional fields are written only when they differ from their defaults or the format asks
        // for defaults; deserialize restores null and "" when they are absent.
        when {
            self.metadata !== null || output.shouldEncodeElementDefault(serialDesc, 1) -> output.encodeNullableSerializableElement(serialDesc, 1, JsonPartsSerializer, self.metadata)
        }
        when {
            self.label != "" || output.shouldEncodeElementDefault(serialDesc, 2) -> output.encodeStringElement(serialDesc, 2, self.label)
        }
    }
}
}
