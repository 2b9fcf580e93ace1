/*
 * Converts a ConfigSnapshot to and from a structure of two JsonObject fields, both handled by
 * JsonObjectSerializer. The descriptor takes its name and both element names from a six-entry
 * string table built once when the object loads. Writing is handed to ConfigSnapshot.writeSelf.
 * Reading collects the two fields into locals, records which ones arrived in a bit mask, and
 * passes the mask and both values to the ConfigSnapshot constructor.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

/**
 * The HIDDEN level stops Kotlin source from referring to this object at all.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
public object StorageDataSerializer : HJ<ConfigSnapshot> {
    // Each blob holds length-prefixed chunks; the first chunk's length is given per blob.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(6).also { table ->
        var count = 0
        // Uses the same chunk walk as Storage, but each blob's first chunk length is given
        // explicitly: 7 for the first blob and 5 for the second.
        for ((blob, key, firstLength) in listOf(Triple("", 82, 7), Triple("", 58, 5))) {
            var index = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, unmask(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    break
                }
                length = blob[index].code
                index++
            }
        }
    } as Array<String>

    override val descriptor: GB = H5(strings[3], this, 2).apply {
        a(strings[2], false)
        a(strings[5], false)
    }

    /**
     * Supplies one serializer per element, in the same order as the descriptor's elements 0 and 1.
     */
    override fun a(): Array<Gj<*>> = arrayOf(JsonObjectSerializer, JsonObjectSerializer)

    override fun serialize(encoder: Hf, value: ConfigSnapshot) {
        encoder.b(descriptor).apply {
            ConfigSnapshot.writeSelf(value, this, descriptor)
            a(descriptor)
        }
    }

    override fun deserialize(decoder: Hd): ConfigSnapshot {
        var seen2: Int = 0
        var localParent: JsonObject? = null
        var localCurrent: JsonObject? = null
        decoder.e(descriptor).run {
            // When b() is true, both fields are read in order and the mask is set to
            // Int.MAX_VALUE, which sets every bit.
            if (b()) {
                localParent = a(descriptor, 0, JsonObjectSerializer) as JsonObject?
                localCurrent = a(descriptor, 1, JsonObjectSerializer) as JsonObject?
                seen2 = Int.MAX_VALUE
            } else {
                // Otherwise indices are read until -1 arrives, with index 0 setting bit 1 and
                // index 1 setting bit 2. A stream holding only index 1 therefore leaves seen2 at 2
                // and localParent null. Any other index throws.
                loop@ while (true) {
                    val index: Int = b(descriptor)
                    when (index) {
                        -1 -> break@loop
                        0 -> {
                            localParent = a(descriptor, 0, JsonObjectSerializer, localParent) as JsonObject?
                            seen2 = seen2 or 1
                        }
                        1 -> {
                            localCurrent = a(descriptor, 1, JsonObjectSerializer, localCurrent) as JsonObject?
                            seen2 = seen2 or 2
                        }
                        else -> throw bo(index)
                    }
                }
            }
            a(descriptor)
        }
        return ConfigSnapshot(seen2, localParent, localCurrent, null)
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 24
                1 -> 72
                2 -> 81
                3 -> 70
                4 -> 66
                5 -> 77
                else -> 58
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
