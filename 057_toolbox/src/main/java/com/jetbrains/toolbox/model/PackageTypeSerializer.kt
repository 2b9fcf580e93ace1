// the plugin's serializer classes used here are internal to the library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
public object PackageTypeSerializer : GeneratedSerializer<PackageType>  {
    /**
     * Built once when the object initializes, and declared before descriptor, which reads it while
     * initializing.
     */
    private val stringTable: Array<String> = decodeStrings()

    // the string table is stored in two encoded blobs, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Fills 12 slots from two blobs; each blob's first segment length is preset (5, then 3),
        // later lengths come from the prefix char before each segment, and the key moves from 14
        // to 24 for the second blob.
        val strings = arrayOfNulls<String>(12)
        var stringIdx = 0
        var blob = ""
        var blobLength = blob.length
        var len = 5
        var i = -1
        var key = 14
        var secondBlob = false
        while (true) {
            i++
            strings[stringIdx++] = decodeString(key, decodeChars(blob.substring(i, i + len)))
            i += len
            if (i < blobLength) {
                len = blob[i].code
                continue
            }
            if (secondBlob) {
                break
            }
            blob = ""
            blobLength = blob.length
            len = 3
            i = -1
            key = 24
            secondBlob = true
        }
        return strings as Array<String>
    }

    /**
     * The 8 entries are added in ordinal order, and deserialize's values()[index] relies on this
     * order matching the PackageType declaration.
     */
    override val descriptor: SerialDescriptor = EnumDescriptor(stringTable[5], 8).apply {
        addElement(stringTable[6], false)
        addElement(stringTable[10], false)
        addElement(stringTable[4], false)
        addElement(stringTable[2], false)
        addElement(stringTable[7], false)
        addElement(stringTable[3], false)
        addElement(stringTable[9], false)
        addElement(stringTable[11], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> = emptyArray()


    /**
     * Only the ordinal is written, so reordering the PackageType constants changes what stored
     * data decodes to.
     */
    override fun serialize(encoder: Encoder, obj: PackageType): Unit =
            encoder.encodeEnum(descriptor, obj.ordinal)

    /**
     * The decoded index goes straight into values(); an index past its end throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun deserialize(decoder: Decoder): PackageType =
            PackageType.values()[decoder.decodeEnum(descriptor)]

    private fun decodeChars(part: String): CharArray {
        val chars = part.toCharArray()
        // A one-char part is XORed with 0xe; longer parts go to decodeString untouched.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xe).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 chars: at i = 3 with key 14, the char is XORed with 14 xor
            // 127 = 113.
            val mask = when (i % 7) {
                0 -> 76
                1 -> 75
                2 -> 13
                3 -> 127
                4 -> 31
                5 -> 20
                else -> 14
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
