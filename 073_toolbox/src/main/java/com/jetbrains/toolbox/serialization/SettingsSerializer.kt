// The hand-written serializer relies on kotlinx.serialization's generated-serializer internals.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.auth.AuthTokenSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

/**
 * Serializes DesktopEntry as a structure of 12 elements. serialize hands the writing to
 * DesktopEntry.writeSelf. deserialize gathers each field and a bitmask of the elements it saw,
 * then passes both to DesktopEntry's constructor.
 */
object SettingsSerializer : GeneratedSerializer<DesktopEntry> {

    /**
     * Holds the 16 strings built in init. The descriptor uses entry 8 as its serial name and
     * twelve other entries as element names.
     */
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: DesktopEntry) {
        // writeSelf writes the elements into this composite encoder. endStructure must then follow
        // so the format can close the object.
        val beginStructure = encoder.beginStructure(descriptor)
        DesktopEntry.writeSelf(
            value,
            beginStructure,
            descriptor
        )
        beginStructure.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): DesktopEntry {
        // Only whether guard is null is used here. It decides whether the element loop runs after
        // sequential decoding and whether that loop walks on through the following indices.
        val guard = FeedItem.getGuard()
        // Bit i is set when element i is decoded. For example, reading only elements 0, 2 and 5
        // gives 1 or 4 or 32 = 37. The mask goes to DesktopEntry as its first argument.
        var seenMask = 0
        var eventContext: EventContext? = null
        var packageType: PackageType? = null
        var text: String? = null
        // Primitive fields start at 0 or false. The value stays that way when the element is
        // absent, and the missing bit in seenMask is what tells the constructor so.
        var longValue = 0L
        var authToken: AuthToken? = null
        var actions: List<DesktopAction>? = null
        var intValue = 0
        var secondText: String? = null
        var stringList: List<String>? = null
        var firstJson: JsonObject? = null
        var flag = false
        var secondJson: JsonObject? = null
        val beginStructure = decoder.beginStructure(descriptor)
        // When the format says elements come complete and in order, all 12 are read by fixed index
        // with no index lookups.
        val sequential = beginStructure.decodeSequentially()
        if (sequential) {
            eventContext = beginStructure.decodeSerializableElement(
                descriptor,
                0,
                ReleaseChannelSerializer
            )
            packageType = beginStructure.decodeSerializableElement(
                descriptor,
                1,
                ModeSerializer
            )
            text = beginStructure.decodeStringElement(descriptor, 2)
            longValue = beginStructure.decodeLongElement(descriptor, 3)
            // Elements 4, 9 and 11 use nullable decoding, which matches their .nullable entries in
            // childSerializers.
            authToken = beginStructure.decodeNullableSerializableElement(
                descriptor,
                4,
                AuthTokenSerializer
            )
            actions = beginStructure.decodeSerializableElement(
                descriptor,
                5,
                ArrayListSerializer(ActionSerializer)
            )
            intValue = beginStructure.decodeIntElement(descriptor, 6)
            secondText = beginStructure.decodeStringElement(descriptor, 7)
            stringList = beginStructure.decodeSerializableElement(
                descriptor,
                8,
                ArrayListSerializer(StringSerializer)
            )
            firstJson = beginStructure.decodeNullableSerializableElement(
                descriptor,
                9,
                JsonObjectSerializer
            )
            flag = beginStructure.decodeBooleanElement(descriptor, 10)
            secondJson = beginStructure.decodeNullableSerializableElement(
                descriptor,
                11,
                JsonObjectSerializer
            )
            // Integer.MAX_VALUE has every bit from 0 to 30 set, so all 12 element bits are marked
            // as seen.
            seenMask = Integer.MAX_VALUE
        }
        // With a non-null guard, decoding also enters the element loop, runs from the
        // reported element through the last one and then stops.
        if (!sequential || guard != null) {
            loop@ while (true) {
                // Indices are read one per pass until the decoder returns -1, which means no
                // elements are left.
                val decodeElementIndex = beginStructure.decodeElementIndex(descriptor)
                if (decodeElementIndex == -1) {
                    break@loop
                }
                // Any index outside the 12 known elements is rejected rather than skipped.
                if (decodeElementIndex !in 0..11) {
                    throw UnknownFieldException(decodeElementIndex)
                }
                var index = decodeElementIndex
                // With a guard present, a reported index of 9 decodes elements 9, 10 and 11 in
                // turn and sets bits 512, 1024 and 2048.
                while (true) {
                    when (index) {
                        0 -> {
                            // The current value goes in as previousValue, so a repeated element
                            // lets the decoder build on what it already read instead of starting
                            // over.
                            eventContext = beginStructure.decodeSerializableElement(
                                descriptor,
                                0,
                                ReleaseChannelSerializer,
                                eventContext
                            )
                            seenMask = seenMask or 1
                        }
                        1 -> {
                            packageType = beginStructure.decodeSerializableElement(
                                descriptor,
                                1,
                                ModeSerializer,
                                packageType
                            )
                            seenMask = seenMask or 2
                        }
                        2 -> {
                            // String and primitive elements take no previous value, so a repeated
                            // key simply overwrites the earlier one.
                            text = beginStructure.decodeStringElement(descriptor, 2)
                            seenMask = seenMask or 4
                        }
                        3 -> {
                            longValue = beginStructure.decodeLongElement(descriptor, 3)
                            seenMask = seenMask or 8
                        }
                        4 -> {
                            authToken = beginStructure.decodeNullableSerializableElement(
                                descriptor,
                                4,
                                AuthTokenSerializer,
                                authToken
                            )
                            seenMask = seenMask or 16
                        }
                        5 -> {
                            actions = beginStructure.decodeSerializableElement(
                                descriptor,
                                5,
                                ArrayListSerializer(ActionSerializer),
                                actions
                            )
                            seenMask = seenMask or 32
                        }
                        6 -> {
                            intValue = beginStructure.decodeIntElement(descriptor, 6)
                            seenMask = seenMask or 64
                        }
                        7 -> {
                            secondText = beginStructure.decodeStringElement(descriptor, 7)
                            seenMask = seenMask or 128
                        }
                        8 -> {
                            stringList = beginStructure.decodeSerializableElement(
                                descriptor,
                                8,
                                ArrayListSerializer(StringSerializer),
                                stringList
                            )
                            seenMask = seenMask or 256
                        }
                        9 -> {
                            firstJson = beginStructure.decodeNullableSerializableElement(
                                descriptor,
                                9,
                                JsonObjectSerializer,
                                firstJson
                            )
                            seenMask = seenMask or 512
                        }
                        10 -> {
                            flag = beginStructure.decodeBooleanElement(descriptor, 10)
                            seenMask = seenMask or 1024
                        }
                        11 -> {
                            secondJson = beginStructure.decodeNullableSerializableElement(
                                descriptor,
                                11,
                                JsonObjectSerializer,
                                secondJson
                            )
                            seenMask = seenMask or 2048
                        }
                    }
                    // Without a guard, each reported index decodes exactly one element and the
                    // outer loop asks for the next index.
                    if (guard == null || index == 11) {
                        break
                    }
                    index++
                }
                // With a guard present, only one index is read from the decoder; any elements
                // after the walked range are left unread.
                if (guard != null) {
                    break@loop
                }
            }
        }
        // endStructure must run after every element is read and before the object is built.
        beginStructure.endStructure(descriptor)
        // The arguments are the presence mask, then the 12 fields in element order 0 to 11, then a
        // trailing null for the constructor's last parameter.
        return DesktopEntry(
            seenMask,
            eventContext,
            packageType,
            text,
            longValue,
            authToken,
            actions,
            intValue,
            secondText,
            stringList,
            firstJson,
            flag,
            secondJson,
            null
        )
    }

    /**
     * Entries must be in descriptor index order. Positions 4, 9 and 11 are wrapped as nullable,
     * matching the nullable decode calls above.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            ReleaseChannelSerializer,
            ModeSerializer,
            StringSerializer,
            LongSerializer,
            AuthTokenSerializer.nullable,
            ArrayListSerializer(ActionSerializer),
            IntSerializer,
            StringSerializer,
            ArrayListSerializer(StringSerializer),
            JsonObjectSerializer.nullable,
            BooleanSerializer,
            JsonObjectSerializer.nullable
        )
    }

    // Fills the obfuscated string table from two length-prefixed blobs, each with its own key.
    init {
        // count goes up once per segment, so more than 16 segments would overflow this array.
        val decoded = arrayOfNulls<String>(16)
        var count = 0
        var blob = ""
        var blobLength = "".length
        // The first segment's length comes from here. Each later length is the char just before
        // its segment, so with length 7 the first segment is chars 0..6, char 7 is the next
        // length, and the next segment starts at 8.
        var segmentLength = '\u0007'.code
        var position = -1
        var key = 105
        var secondBlob = false
        while (true) {
            // The pre-increment steps past the length char just read, or moves from -1 to 0 at the
            // start.
            position++
            decoded[count++] = decodeSegment(key, segmentChars(blob.substring(position, position + segmentLength)))
            position += segmentLength
            if (position < blobLength) {
                segmentLength = blob[position].code
                continue
            }
            // The second blob, read with key 8 and a first segment length of 2, ends the loop once
            // it runs out.
            if (secondBlob) {
                break
            }
            blob = ""
            blobLength = "".length
            segmentLength = '\u0002'.code
            position = -1
            key = 8
            secondBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
        // The descriptor is tied to this serializer and expects 12 elements. Its addElement order
        // sets the indices that serialize and deserialize use.
        val descriptorBuilder = PluginGeneratedSerialDescriptor(strings[8], this, 12)
        // Elements 0 to 3 are added as required, so formats that check required fields expect them
        // on input.
        descriptorBuilder.addElement(strings[14], false)
        descriptorBuilder.addElement(strings[3], false)
        descriptorBuilder.addElement(strings[7], false)
        descriptorBuilder.addElement(strings[11], false)
        // From element 4 on, elements are marked optional, so input may leave them out; their
        // seenMask bits then stay clear.
        descriptorBuilder.addElement(strings[1], true)
        descriptorBuilder.addElement(strings[15], true)
        descriptorBuilder.addElement(strings[2], true)
        descriptorBuilder.addElement(strings[5], true)
        descriptorBuilder.addElement(strings[13], true)
        descriptorBuilder.addElement(strings[12], true)
        descriptorBuilder.addElement(strings[10], true)
        descriptorBuilder.addElement(strings[4], true)
        descriptor = descriptorBuilder
    }

    private fun segmentChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Only one-char segments get this extra XOR, applied before the key-and-mask step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x77).toChar()
        }
        return chars
    }

    private fun decodeSegment(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 chars and is XORed with key. Index 7 reuses index 0's mask,
            // and index 12 uses the mask for 5.
            val mask = when (index % 7) {
                0 -> 81
                1 -> 22
                2 -> 73
                3 -> 118
                4 -> 98
                5 -> 66
                else -> 119
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(chars).intern()
    }
}
