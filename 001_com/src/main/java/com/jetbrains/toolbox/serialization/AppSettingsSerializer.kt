/*
 * Reads and writes AppSettings2 as a four-element structure whose serial names come from a strings
 * table filled once by unpack and initString. serialize delegates to AppSettings2.write$Self
 * between beginStructure and endStructure. deserialize gathers each element and a seen1 bitmask
 * and hands both to the AppSettings2 seen1 constructor, which decides which values to keep.
 * AppDescriptor.key is read once per call and decides whether each element index reads one element
 * or that element and all the ones after it.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object AppSettingsSerializer : GeneratedSerializer<AppSettings2> {
    /**
     * As in AppSettings2, the inner call's returned index becomes the outer call's starting slot,
     * filling the eight slots in sequence.
     */
    private val strings: Array<String> = arrayOfNulls<String>(8).let { target ->
        unpack("", 17, 126, target, unpack("", 12, 53, target, 0))
        @Suppress("UNCHECKED_CAST")
        target as Array<String>
    }

    /**
     * All four elements are marked optional. Their order 0 to 3 must agree with childSerializers,
     * with write$Self and with the indices used in deserialize.
     */
    override val descriptor : SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 4).apply {
        addElement(strings[6], true)
        addElement(strings[3], true)
        addElement(strings[0], true)
        addElement(strings[5], true)
    }
    /**
     * customNames is non-null in AppSettings2, so its serializer is the only one not wrapped in
     * nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(ProductSerializer.nullable, JsonObjectSerializer.nullable, ItemListSerializer2, SettingsSerializer2.nullable)

    override fun deserialize(decoder: Decoder): AppSettings2 {
        // The key is read once, so one deserialize call sees one consistent value.
        val flowKey = AppDescriptor.key
        var intellijPlatform : LauncherSettings? = null
        var extraJson : JsonObject? = null
        var customNames : NameList2?  = null
        var shellScripts : SettingsData2? = null

        var seen1 = 0
        val decoder = decoder.beginStructure(descriptor)
        var finished = false
        // In sequential mode all four elements are read in order and seen1 gets every bit set.
        // Without the key, finished stays false and the element loop still runs afterwards.
        if (decoder.decodeSequentially()) {
            intellijPlatform  = decoder.decodeNullableSerializableElement(descriptor, 0, ProductSerializer)
            extraJson  = decoder.decodeNullableSerializableElement(descriptor, 1, JsonObjectSerializer)
            customNames = decoder.decodeSerializableElement(descriptor, 2, ItemListSerializer2)
            shellScripts = decoder.decodeNullableSerializableElement(descriptor,3, SettingsSerializer2)
            seen1 = 0x7fffffff
            finished = flowKey != null
        }

        // Without AppDescriptor.key each element read runs on into the elements after it
        if (!finished) loop@ while (true) {
            // DECODE_DONE ends the loop, and any index outside 0..3 throws UnknownFieldException.
            val first = when (val elementIndex = decoder.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE ->  break@loop
                in 0..3 -> elementIndex
                else -> throw UnknownFieldException(elementIndex)
            }
            // With the key set, only the branch for the given index runs before continue. Without
            // it, every branch from that index on runs: for example, index 1 reads elements 1, 2
            // and 3, sets seen1 to 2 or 4 or 8 = 14, and then leaves the loop.
            if (first <= 0) {
                // The previous value is passed in, so a repeated element is decoded with the
                // earlier result as its old value.
                intellijPlatform = decoder.decodeNullableSerializableElement(descriptor, 0, ProductSerializer, intellijPlatform)
                seen1 = seen1 or 0x1
                if (flowKey != null) continue@loop
            }
            if (first <= 1) {
                extraJson = decoder.decodeNullableSerializableElement(descriptor, 1, JsonObjectSerializer, extraJson)
                seen1 = seen1 or 0x2
                if (flowKey != null) continue@loop
            }
            if (first <= 2) {
                customNames = decoder.decodeSerializableElement(descriptor, 2, ItemListSerializer2, customNames)
                seen1 = seen1 or 0x4
                if (flowKey != null) continue@loop
            }
            // Reached for index 3, or by running on from an earlier branch when the key is absent.
            shellScripts = decoder.decodeNullableSerializableElement(descriptor, 3, SettingsSerializer2, shellScripts)
            seen1 = seen1 or 0x8
            // Without the key, the loop ends after this first pass; with it, the loop goes on to
            // ask for the next index.
            if (flowKey == null) break@loop
        }
        // endStructure comes only after every element read has finished.
        decoder.endStructure(descriptor)
        return AppSettings2(seen1, intellijPlatform, extraJson, customNames, shellScripts, null)
    }

    override fun serialize(encoder: Encoder, value: AppSettings2) {
        val actualEncoder = encoder.beginStructure(descriptor)
        AppSettings2.`write$Self`(value, actualEncoder, descriptor)
        actualEncoder.endStructure(descriptor)
    }

    /**
     * Returns the GeneratedSerializer default unchanged.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // Splits the length-prefixed chunks of a packed string and decodes each one
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            // Each chunk ends exactly where the next length character begins.
            target[index++] = initString(packed.substring(offset, offset + length), key)
            offset += length
            if (offset >= packed.length) return index
            // The character just after a chunk gives the next chunk's length, and offset then
            // moves past it.
            length = packed[offset].code
            offset++
        }
    }

    private fun initString(s: String, i: Int): String {
        val cArr = s.toCharArray()
        // A one-character string gets an extra XOR with 0x4f before the loop.
        if (cArr.size < 2) {
            cArr[0] = (cArr[0].code xor 0x4f).toChar()
        }
        val length = cArr.size
        var i2 =  0
        while (length > i2) {
            val c = cArr[i2]
            // This table, like the one in AppSettings2, repeats every seven positions, but its
            // constants differ, so the two strings tables are not interchangeable.
            val i4 = when(i2%7){
                0    -> 105
                1    -> 61
                2    -> 124
                3    -> 63
                4    -> 48
                5    -> 11
                else -> 79
            }

            cArr[i2] = (c.code xor (i xor i4)).toChar()
            i2++
        }
        return String(cArr).intern()
    }
}
