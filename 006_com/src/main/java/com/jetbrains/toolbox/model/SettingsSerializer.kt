// The descriptor and exception classes used by generated serializers are internal to the library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Reads and writes ProductUpdateConfig as a structure of 25 indexed elements. The descriptor names
 * the elements, childSerializers supplies one serializer per element, and deserialize decodes each
 * element with the same serializer at the same index. Element names come from the strings table,
 * which is filled before the descriptor is built.
 */
@OptIn(InternalSerializationApi::class)
public object SettingsSerializer : GeneratedSerializer<ProductUpdateConfig> {

    /**
     * Must stay above descriptor, because object properties initialize top to bottom and
     * createDescriptor reads this array; with the order swapped, createDescriptor would index an
     * array that is not yet assigned.
     */
    private val strings = decodeStrings()

    /**
     * Built once when the object initializes. The same instance is passed to every beginStructure,
     * endStructure and element call, so element indices refer to the order set in
     * createDescriptor.
     */
    override val descriptor: SerialDescriptor = createDescriptor()

    /**
     * Keeps the interface default instead of adding any serializers of its own.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * Each field is written inside one structure so the format can frame it. beginStructure has to
     * come before writeSelf, and endStructure after it.
     */
    override fun serialize(encoder: Encoder, value: ProductUpdateConfig) {
        val output = encoder.beginStructure(descriptor)
        // The field writing is left to ProductUpdateConfig's own writeSelf, which gets the
        // structure encoder and this descriptor for element indices.
        ProductUpdateConfig.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * Builds a ProductUpdateConfig from either of two decoding modes and records which elements
     * arrived in a bitmask. The bitmask is handed to the constructor along with the values.
     */
    override fun deserialize(decoder: Decoder): ProductUpdateConfig {
        val compositeDecoder = decoder.beginStructure(descriptor)

        // These are declared without initial values. Each branch below assigns every one of them
        // before the constructor call, which Kotlin's definite-assignment check enforces.
        var id: String?
        var update: FeedItem?
        var autoUpdate: Boolean
        var updated: PendingState?
        var installPath: String?
        var baseInstallPath: String?
        var needsReinstall: Boolean
        var keepUpToDate: Boolean
        var buyUrl: String?
        var channelsModel: ChannelModel?
        var expandable: Boolean
        var autoRefreshUpdates: Boolean
        var hideUpdateNotifications: Boolean
        var rolloutPolicy: ChannelSettings?
        var channelRating: String?
        var platform: PlatformInfo?
        var standaloneSilentUpdateRule: FeedItemRef?
        var toolboxSilentUpdateRule: FeedItemRef?
        var switchInstallDirectoryRule: FeedItemRef?
        var installDirectoryAppItem: AppItem?
        var skippedUpdates: List<SkippedUpdate>?
        var metadata: Metadata?
        var channelItem: OpenFeedItem?
        var channels: List<OpenFeedItem>?
        var channelsByPlatform: Map<String, OpenFeedItem>?

        var bitMask0: Int

        // A decoder returns true here only when it promises to supply all elements in index order.
        // In that case each index from 0 to 24 is read once, without asking for the next index.
        if (compositeDecoder.decodeSequentially()) {
            id = compositeDecoder.decodeStringElement(descriptor, 0)
            update = compositeDecoder.decodeSerializableElement(descriptor, 1, FeedItemSerializer)
            autoUpdate = compositeDecoder.decodeBooleanElement(descriptor, 2)
            // Nullable elements use decodeNullableSerializableElement so that a null in the input
            // decodes to null. In the loop below and in childSerializers, the same indices use the
            // nullable form.
            updated = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, UpdateInfoSerializer)
            installPath = compositeDecoder.decodeStringElement(descriptor, 4)
            baseInstallPath = compositeDecoder.decodeStringElement(descriptor, 5)
            needsReinstall = compositeDecoder.decodeBooleanElement(descriptor, 6)
            keepUpToDate = compositeDecoder.decodeBooleanElement(descriptor, 7)
            buyUrl = compositeDecoder.decodeStringElement(descriptor, 8)
            channelsModel = compositeDecoder.decodeSerializableElement(descriptor, 9, JsonObjectWrapperSerializer)
            expandable = compositeDecoder.decodeBooleanElement(descriptor, 10)
            autoRefreshUpdates = compositeDecoder.decodeBooleanElement(descriptor, 11)
            hideUpdateNotifications = compositeDecoder.decodeBooleanElement(descriptor, 12)
            rolloutPolicy = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, RolloutPolicySerializer)
            channelRating = compositeDecoder.decodeStringElement(descriptor, 14)
            platform = compositeDecoder.decodeSerializableElement(descriptor, 15, PlatformInfoSerializer)
            standaloneSilentUpdateRule = compositeDecoder.decodeNullableSerializableElement(descriptor, 16, UpdateRuleSerializer)
            toolboxSilentUpdateRule = compositeDecoder.decodeNullableSerializableElement(descriptor, 17, UpdateRuleSerializer)
            switchInstallDirectoryRule = compositeDecoder.decodeNullableSerializableElement(descriptor, 18, UpdateRuleSerializer)
            installDirectoryAppItem = compositeDecoder.decodeNullableSerializableElement(descriptor, 19, FeedItemSerializer2)
            // A new ListSerializer is built for each call. Its element serializer has to match the
            // one at index 20 in childSerializers.
            skippedUpdates = compositeDecoder.decodeSerializableElement(descriptor, 20, ListSerializer(SkippedUpdateSerializer))
            metadata = compositeDecoder.decodeSerializableElement(descriptor, 21, MetadataSerializer)
            channelItem = compositeDecoder.decodeNullableSerializableElement(descriptor, 22, OpenItemSerializer)
            channels = compositeDecoder.decodeSerializableElement(descriptor, 23, ListSerializer(OpenItemSerializer))
            channelsByPlatform = compositeDecoder.decodeSerializableElement(descriptor, 24, MapSerializer(String.serializer(), OpenItemSerializer))

            // Sequential decoding reads every element, so all of them count as seen
            bitMask0 = Int.MAX_VALUE
        } else {
            // An element absent from the input keeps this value. Reference fields start as null
            // and booleans as false, and the element's bit stays clear.
            id = null
            update = null
            autoUpdate = false
            updated = null
            installPath = null
            baseInstallPath = null
            needsReinstall = false
            keepUpToDate = false
            buyUrl = null
            channelsModel = null
            expandable = false
            autoRefreshUpdates = false
            hideUpdateNotifications = false
            rolloutPolicy = null
            channelRating = null
            platform = null
            standaloneSilentUpdateRule = null
            toolboxSilentUpdateRule = null
            switchInstallDirectoryRule = null
            installDirectoryAppItem = null
            skippedUpdates = null
            metadata = null
            channelItem = null
            channels = null
            channelsByPlatform = null
            bitMask0 = 0

            // The input may give elements in any order, may skip some and may repeat one. Each
            // pass asks for the next index and decodes just that element.
            while (true) {
                // The decoder returns -1 when the structure has no more elements, and that ends
                // the loop.
                val decoded = compositeDecoder.decodeElementIndex(descriptor)
                if (decoded == -1) break
                when (decoded) {
                    0 -> {
                        id = compositeDecoder.decodeStringElement(descriptor, 0)
                        // Bit i marks element i as seen. For example, an input carrying only
                        // elements 0, 1 and 4 ends with a mask of 1 + 2 + 16 = 19.
                        bitMask0 = bitMask0 or (1 shl 0)
                    }
                    1 -> {
                        // The value decoded so far is passed as the previous value. A repeated
                        // element is then decoded with that earlier result available instead of
                        // starting from nothing.
                        update = compositeDecoder.decodeSerializableElement(descriptor, 1, FeedItemSerializer, update)
                        bitMask0 = bitMask0 or (1 shl 1)
                    }
                    2 -> {
                        autoUpdate = compositeDecoder.decodeBooleanElement(descriptor, 2)
                        bitMask0 = bitMask0 or (1 shl 2)
                    }
                    3 -> {
                        updated = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, UpdateInfoSerializer, updated)
                        bitMask0 = bitMask0 or (1 shl 3)
                    }
                    4 -> {
                        installPath = compositeDecoder.decodeStringElement(descriptor, 4)
                        bitMask0 = bitMask0 or (1 shl 4)
                    }
                    5 -> {
                        baseInstallPath = compositeDecoder.decodeStringElement(descriptor, 5)
                        bitMask0 = bitMask0 or (1 shl 5)
                    }
                    6 -> {
                        needsReinstall = compositeDecoder.decodeBooleanElement(descriptor, 6)
                        bitMask0 = bitMask0 or (1 shl 6)
                    }
                    7 -> {
                        keepUpToDate = compositeDecoder.decodeBooleanElement(descriptor, 7)
                        bitMask0 = bitMask0 or (1 shl 7)
                    }
                    8 -> {
                        buyUrl = compositeDecoder.decodeStringElement(descriptor, 8)
                        bitMask0 = bitMask0 or (1 shl 8)
                    }
                    9 -> {
                        channelsModel = compositeDecoder.decodeSerializableElement(descriptor, 9, JsonObjectWrapperSerializer, channelsModel)
                        bitMask0 = bitMask0 or (1 shl 9)
                    }
                    10 -> {
                        expandable = compositeDecoder.decodeBooleanElement(descriptor, 10)
                        bitMask0 = bitMask0 or (1 shl 10)
                    }
                    11 -> {
                        autoRefreshUpdates = compositeDecoder.decodeBooleanElement(descriptor, 11)
                        bitMask0 = bitMask0 or (1 shl 11)
                    }
                    12 -> {
                        hideUpdateNotifications = compositeDecoder.decodeBooleanElement(descriptor, 12)
                        bitMask0 = bitMask0 or (1 shl 12)
                    }
                    13 -> {
                        rolloutPolicy = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, RolloutPolicySerializer, rolloutPolicy)
                        bitMask0 = bitMask0 or (1 shl 13)
                    }
                    14 -> {
                        channelRating = compositeDecoder.decodeStringElement(descriptor, 14)
                        bitMask0 = bitMask0 or (1 shl 14)
                    }
                    15 -> {
                        platform = compositeDecoder.decodeSerializableElement(descriptor, 15, PlatformInfoSerializer, platform)
                        bitMask0 = bitMask0 or (1 shl 15)
                    }
                    16 -> {
                        standaloneSilentUpdateRule = compositeDecoder.decodeNullableSerializableElement(descriptor, 16, UpdateRuleSerializer, standaloneSilentUpdateRule)
                        bitMask0 = bitMask0 or (1 shl 16)
                    }
                    17 -> {
                        toolboxSilentUpdateRule = compositeDecoder.decodeNullableSerializableElement(descriptor, 17, UpdateRuleSerializer, toolboxSilentUpdateRule)
                        bitMask0 = bitMask0 or (1 shl 17)
                    }
                    18 -> {
                        switchInstallDirectoryRule = compositeDecoder.decodeNullableSerializableElement(descriptor, 18, UpdateRuleSerializer, switchInstallDirectoryRule)
                        bitMask0 = bitMask0 or (1 shl 18)
                    }
                    19 -> {
                        installDirectoryAppItem = compositeDecoder.decodeNullableSerializableElement(descriptor, 19, FeedItemSerializer2, installDirectoryAppItem)
                        bitMask0 = bitMask0 or (1 shl 19)
                    }
                    20 -> {
                        skippedUpdates = compositeDecoder.decodeSerializableElement(descriptor, 20, ListSerializer(SkippedUpdateSerializer), skippedUpdates)
                        bitMask0 = bitMask0 or (1 shl 20)
                    }
                    21 -> {
                        metadata = compositeDecoder.decodeSerializableElement(descriptor, 21, MetadataSerializer, metadata)
                        bitMask0 = bitMask0 or (1 shl 21)
                    }
                    22 -> {
                        channelItem = compositeDecoder.decodeNullableSerializableElement(descriptor, 22, OpenItemSerializer, channelItem)
                        bitMask0 = bitMask0 or (1 shl 22)
                    }
                    23 -> {
                        channels = compositeDecoder.decodeSerializableElement(descriptor, 23, ListSerializer(OpenItemSerializer), channels)
                        bitMask0 = bitMask0 or (1 shl 23)
                    }
                    24 -> {
                        channelsByPlatform = compositeDecoder.decodeSerializableElement(descriptor, 24, MapSerializer(String.serializer(), OpenItemSerializer), channelsByPlatform)
                        bitMask0 = bitMask0 or (1 shl 24)
                    }
                    else -> throw UnknownFieldException(decoded)
                }
            }
        }

        // This closes the structure opened at the start of deserialize, in both the sequential and
        // the indexed branch. It has to run before the result is returned.
        compositeDecoder.endStructure(descriptor)

        // Arguments follow the element order after the leading bitmask, so the constructor gets
        // the mask of seen elements together with every value, defaults included.
        return ProductUpdateConfig(
            bitMask0,
            id,
            update,
            autoUpdate,
            updated,
            installPath,
            baseInstallPath,
            needsReinstall,
            keepUpToDate,
            buyUrl,
            channelsModel,
            expandable,
            autoRefreshUpdates,
            hideUpdateNotifications,
            rolloutPolicy,
            channelRating,
            platform,
            standaloneSilentUpdateRule,
            toolboxSilentUpdateRule,
            switchInstallDirectoryRule,
            installDirectoryAppItem,
            skippedUpdates,
            metadata,
            channelItem,
            channels,
            channelsByPlatform,
            null
        )
    }

    /**
     * Index i of this array is the serializer for element i. Entries wrapped with nullable match
     * the elements that deserialize reads with decodeNullableSerializableElement, which are 3, 13,
     * 16 to 19 and 22.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            /* [0] */
            String.serializer(),
            /* [1] */
            FeedItemSerializer,
            /* [2] */
            Boolean.serializer(),
            /* [3] */
            UpdateInfoSerializer.nullable,
            /* [4] */
            String.serializer(),
            /* [5] */
            String.serializer(),
            /* [6] */
            Boolean.serializer(),
            /* [7] */
            Boolean.serializer(),
            /* [8] */
            String.serializer(),
            /* [9] */
            JsonObjectWrapperSerializer,
            /* [10] */
            Boolean.serializer(),
            /* [11] */
            Boolean.serializer(),
            /* [12] */
            Boolean.serializer(),
            /* [13] */
            RolloutPolicySerializer.nullable,
            /* [14] */
            String.serializer(),
            /* [15] */
            PlatformInfoSerializer,
            /* [16] */
            UpdateRuleSerializer.nullable,
            /* [17] */
            UpdateRuleSerializer.nullable,
            /* [18] */
            UpdateRuleSerializer.nullable,
            /* [19] */
            FeedItemSerializer2.nullable,
            /* [20] */
            ListSerializer(SkippedUpdateSerializer),
            /* [21] */
            MetadataSerializer,
            /* [22] */
            OpenItemSerializer.nullable,
            /* [23] */
            ListSerializer(OpenItemSerializer),
            /* [24] */
            MapSerializer(
                String.serializer(),
                OpenItemSerializer
            )
        )
    }

    /**
     * Element indices are set by call order here. The first addElement becomes index 0 and the
     * last becomes 24, matching the indices used in deserialize and childSerializers.
     */
    private fun createDescriptor(): SerialDescriptor {
        // The name comes from the strings table. Passing this object ties the descriptor to this
        // serializer, and 25 is the element count that the calls below fill.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 25)
        pluginDescriptor.addElement(strings[7], false)
        pluginDescriptor.addElement(strings[11], false)
        // The second argument marks an element as optional. Only elements 2 and 3 are added with
        // true; all others are marked required.
        pluginDescriptor.addElement(strings[17], true)
        pluginDescriptor.addElement(strings[5], true)
        pluginDescriptor.addElement(strings[2], false)
        pluginDescriptor.addElement(strings[19], false)
        pluginDescriptor.addElement(strings[9], false)
        pluginDescriptor.addElement(strings[28], false)
        pluginDescriptor.addElement(strings[3], false)
        pluginDescriptor.addElement(strings[20], false)
        pluginDescriptor.addElement(strings[21], false)
        pluginDescriptor.addElement(strings[22], false)
        pluginDescriptor.addElement(strings[13], false)
        pluginDescriptor.addElement(strings[14], false)
        pluginDescriptor.addElement(strings[26], false)
        pluginDescriptor.addElement(strings[8], false)
        pluginDescriptor.addElement(strings[16], false)
        pluginDescriptor.addElement(strings[27], false)
        pluginDescriptor.addElement(strings[10], false)
        pluginDescriptor.addElement(strings[15], false)
        pluginDescriptor.addElement(strings[25], false)
        pluginDescriptor.addElement(strings[1], false)
        pluginDescriptor.addElement(strings[0], false)
        pluginDescriptor.addElement(strings[23], false)
        pluginDescriptor.addElement(strings[18], false)
        return pluginDescriptor
    }

    // Splits two encoded blobs into length-prefixed chunks and decrypts each one
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // There are 29 slots, filled in order across both passes. Slot indices are the ones
        // createDescriptor reads from strings.
        val decoded = arrayOfNulls<String>(29)
        var count = 0
        var encoded = ""
        var length = encoded.length
        // The first chunk of each pass has a fixed length, 17 here and 14 in the second pass.
        // Every later chunk takes its length from the char in front of it.
        var chunkLength = 17
        var position = -1
        // The key selects the pass. It is 36 for the first pass and 114 for the second, and the
        // loop stops when a pass with 114 runs out.
        var key = 36
        while (true) {
            // Position starts at -1, so this step moves to 0 for the first chunk. For later chunks
            // it steps over the length char.
            position += 1
            // For example, the first chunk covers indices 0 to 16, leaving position at 17. If more
            // text follows, the char at 17 gives the next length n, and the next chunk covers 18
            // to 17 + n.
            val chunk = encoded.substring(position, position + chunkLength)
            decoded[count++] = decryptString(key, decodeChars(chunk))
            position += chunkLength
            // If no length char is left, the current pass is finished and control falls through to
            // the pass switch.
            if (position < length) {
                // The char in front of each following chunk holds its length
                chunkLength = encoded[position].code
                continue
            }
            // This break is the only way out of the loop. It is reached once the second pass, with
            // key 114, runs out of text.
            if (key == 114) break
            // Resetting text, length, first-chunk size, position and key together starts the
            // second pass the same way as the first.
            encoded = ""
            length = encoded.length
            chunkLength = 14
            position = -1
            key = 114
        }
        return decoded as Array<String>
    }

    /**
     * This is applied to each chunk before decryptString.
     */
    private fun decodeChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A chunk of two or more chars is returned unchanged.
        if (chars.size >= 2) {
            return chars
        }
        // For a single-char chunk, only that char is changed, by XORing its code with 0x1a.
        val flipped: Char = (chars[0].code xor 0x1a).toChar()

        chars[0] = flipped

        return chars
    }

    /**
     * This rewrites the array in place and returns it as a string.
     */
    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {

            val original = chars[i]

            // The mask depends only on the char's position modulo 7, so the same seven values
            // repeat along the chunk.
            val mask = when {
                i % 7 == 0 -> 123
                i % 7 == 1 -> 84
                i % 7 == 2 -> 63
                i % 7 == 3 -> 123
                i % 7 == 4 -> 26
                i % 7 == 5 -> 3
                else -> 26
            }
            // Each char code is XORed with key xor mask. For example, with key 36 at position 0
            // the mask is 123, and 36 xor 123 = 95, so that char's code is XORed with 95. Applying
            // the same step again gives back the input.
            val decrypted = (original.code xor (key xor mask)).toChar()
            chars[i] = decrypted
        }
        // intern makes equal results share one String instance with any other interned string of
        // the same text.
        return String(chars).intern()
    }
}
