/*
 * Converts DownloadConfig to and from an encoded form by field index, where index 0 is the timeout
 * and index 1 is the nullable credentials endpoint. The init block builds the descriptor from
 * names in a decoded string table, and this works only because the strings property is declared,
 * and so initialized, before init. serialize hands field writing to DownloadConfig.write$Self.
 * deserialize collects the fields and a presence mask, then passes both to DownloadConfig's
 * bit-mask constructor so that absent fields keep their defaults.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.HY

object DownloadConfigSerializer : HL<DownloadConfig> {
    private val strings: Array<String> = decodeStrings()
    override val descriptor: GD

    /**
     * The serializers are listed in field index order 0 then 1, and this order must stay in step
     * with the descriptor.
     */
    override fun a(): Array<Gl<*>> {
        return arrayOf<Gl<*>>(HY.b, Gz.a(CredentialsSerializer2))
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun serialize(encoder: Hh, obj: DownloadConfig) {
        // Fields are written between getting the composite output for this descriptor and the
        // final call on it with the same descriptor.
        val output: Hd = encoder.b(descriptor)
        DownloadConfig.`write$Self`(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hf): DownloadConfig {
        var seen = 0
        var downloadTimeout = 0L
        var endpoint: Credentials2? = null
        val compositeDecoder: Ha = decoder.e(descriptor)
        // When this check returns true, the fields are read straight in index order. Int.MAX_VALUE
        // sets every presence bit, so the constructor keeps both decoded values.
        if (compositeDecoder.b()) {
            downloadTimeout = compositeDecoder.f(descriptor, 0)
            endpoint = compositeDecoder.b(descriptor, 1, CredentialsSerializer2) as Credentials2?
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Indices can arrive in any order until -1, and each one reads its field and sets
                // its bit, 1 for the timeout and 2 for the endpoint. Any other index throws bo.
                // For example, input holding only the endpoint leaves seen = 2, so the timeout
                // falls back to 0.
                val index = compositeDecoder.b(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        downloadTimeout = compositeDecoder.f(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // The endpoint read so far is passed in along with the serializer.
                        endpoint = compositeDecoder.b(
                            descriptor,
                            1,
                            CredentialsSerializer2,
                            endpoint
                        ) as Credentials2?
                        seen = seen or 2
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Ends reading with the same descriptor that opened it, before the object is built.
        compositeDecoder.a(descriptor)
        return DownloadConfig(
            seen,
            downloadTimeout,
            endpoint,
            null
        )
    }

    // Builds the string table from two encrypted blobs, each split into length-prefixed chunks with its own key
    private fun decodeStrings(): Array<String> {
        // Six slots, one for each decoded chunk across both blobs.
        val result = arrayOfNulls<String>(6)
        var count = 0
        val blobs = arrayOf("", "")
        val firstChunkLengths = intArrayOf(5, 7)
        val keys = intArrayOf(22, 9)
        for (part in blobs.indices) {
            val blob = blobs[part]
            var chunkLength = firstChunkLengths[part]
            // For example, with a first length of 5 the chunk covers characters 0 to 4, the next
            // length sits at 5, and the next chunk starts at 6.
            var position = -1
            while (true) {
                position++
                result[count++] = decrypt(keys[part], prepare(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= blob.length) {
                    break
                }
                chunkLength = blob[position].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A single-character chunk gets an extra xor with 0x4d before the common step.
            chars[0] = (chars[0].code xor 0x4d).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions and is combined with the key. For example, key 22
            // at position 0 uses 22 xor 10 = 28, and key 9 uses 9 xor 10 = 3.
            val mask = when (index % 7) {
                0 -> 10
                1 -> 88
                2 -> 15
                3 -> 64
                4 -> 98
                5 -> 16
                else -> 77
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    init {
        // The element count of 2 matches the indices used by deserialize, and strings[5] supplies
        // the first argument.
        val serialDescriptor = H7(
            strings[5],
            this,
            2
        )
        // Elements are added in the order of field indices 0 and 1, and both pass true, unlike
        // PatchEntrySerializer, whose three elements pass false.
        serialDescriptor.a(strings[3], true)
        serialDescriptor.a(strings[2], true)
        descriptor = serialDescriptor
    }
}
