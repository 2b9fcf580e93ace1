/*
 * Defines a serializable settings record that holds a BuildInfo2 plus lists of channels, AppInfo
 * plugins and ProjectEntry extensions, with a static write that streams it through a
 * CompositeEncoder. write first hands the same encoder and descriptor to EncodableBase.writeSelf,
 * then emits six elements at indices 0 to 5, so the descriptor passed in must list them in that
 * order.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import com.jetbrains.toolbox.serialization.AppInfo
import com.jetbrains.toolbox.serialization.AppInfoSerializer
import com.jetbrains.toolbox.serialization.BuildInfo2
import com.jetbrains.toolbox.serialization.Channel
import com.jetbrains.toolbox.serialization.ChannelSerializer2
import com.jetbrains.toolbox.serialization.ItemSerializer3
import com.jetbrains.toolbox.serialization.ProjectEntry
import com.jetbrains.toolbox.serialization.VcsRepositoryInfoSerializer
import kotlin.jvm.JvmStatic

/**
 * The SerialName annotation makes the updates property appear under the name default_updates in
 * the serialized form.
 */
@Serializable
data class ChannelSettings (
    @SerialName("default_updates")
    val updates: BuildInfo2,
    val channels: List<Channel>,
    val previewChannels: List<Channel>,
    val legacyChannels: List<Channel>,
    val plugins: List<AppInfo>,
    val extensions: List<ProjectEntry>
) : EncodableBase() {

    companion object {

        // Writes the parent's fields first, then this class's fields in declaration order.
        @JvmStatic
        fun write(value: ChannelSettings, output: CompositeEncoder, descriptor: SerialDescriptor) {
            EncodableBase.writeSelf(value, output, descriptor);
            output.encodeSerializableElement(descriptor, 0, VcsRepositoryInfoSerializer, value.updates)
            // The three channel lists share one element serializer, and each is wrapped in a new
            // ArrayListSerializer on every call.
            output.encodeSerializableElement(descriptor, 1, ArrayListSerializer(ChannelSerializer2), value.channels)
            output.encodeSerializableElement(descriptor, 2, ArrayListSerializer(ChannelSerializer2), value.previewChannels)
            output.encodeSerializableElement(descriptor, 3, ArrayListSerializer(ChannelSerializer2), value.legacyChannels)
            output.encodeSerializableElement(descriptor, 4, ArrayListSerializer(AppInfoSerializer), value.plugins)
            output.encodeSerializableElement(descriptor, 5, ArrayListSerializer(ItemSerializer3), value.extensions)
        }
    }
}
