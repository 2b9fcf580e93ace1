/*
 * Holds one serializable record made of a source action, a target descriptor and a label. The
 * companion writes the three fields at indices 0, 1 and 2, using custom serializers for the first
 * two.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
public data class PageEntry(
    val source: ItemAction,
    val target: AppDescriptor,
    val label: String
) {
    public companion object {
        @JvmStatic
        internal fun writeSelf(self: PageEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // These indices must match the element order in PageEntrySerializer's descriptor.
            output.encodeSerializableElement(serialDesc, 0, EnumOrdinalSerializer, self.source)
            output.encodeSerializableElement(serialDesc, 1, ConnectionInfoSerializer, self.target)
            output.encodeStringElement(serialDesc, 2, self.label)
        }
    }
}
