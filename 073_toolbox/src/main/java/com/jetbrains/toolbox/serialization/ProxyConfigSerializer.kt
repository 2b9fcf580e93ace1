/*
 * Converts ProxyConfig to and from a six-element structure for kotlinx.serialization. The
 * descriptor takes its serial name and element names from a string table built in the init block,
 * and declaration order makes that block finish before descriptor is initialized. Writing is
 * delegated to ProxyConfig.writeSelf. Reading decodes elements into locals, sets one mask bit per
 * element read, and hands everything to ProxyConfig's bit-mask constructor, which fills unread
 * fields with defaults. The element order fixed by the descriptor and childSerializers must agree
 * with both of those methods.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

public object ProxyConfigSerializer : GeneratedSerializer<ProxyConfig> {
    private val strings: Array<String>

    // Decodes the string table: two sources of length-prefixed chunks, each with its own key
    init {
        // Ten slots; the second pass restarts with its own first chunk length and key.
        val decoded = arrayOfNulls<String>(10)
        var strIndex = 0
        var source = ""
        var sourceLen: Int = "".length
        var chunkLen = 7
        var startPos = -1
        var xorKey = 122
        var secondPart = false
        while (true) {
            startPos++
            val token = source.substring(startPos, startPos + chunkLen)
            decoded[strIndex++] = decryptString(xorKey, toXorChars(token))
            startPos += chunkLen
            if (startPos < sourceLen) {
                // the length of the next chunk is stored in front of it
                chunkLen = source[startPos].code
                continue
            }
            if (secondPart) break
            source = ""
            sourceLen = "".length
            chunkLen = 4
            startPos = -1
            xorKey = 45
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    /**
     * Elements are added in index order 0 to 5 and take their names from table entries 7, 6, 5, 8,
     * 9 and 1; each is marked optional, matching the defaults in ProxyConfig.
     */
    public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 6).apply {
        addElement(strings[7], true)
        addElement(strings[6], true)
        addElement(strings[5], true)
        addElement(strings[8], true)
        addElement(strings[9], true)
        addElement(strings[1], true)
    }

    private fun toXorChars(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) {
            // Only one-character tokens get this extra XOR, with a constant specific to this
            // object.
            chars[0] = (chars[0].code xor 0x1c).toChar()
        }
        return chars
    }

    private fun decryptString(xorkey: Int, xbytes: CharArray): String {
        val xcount = xbytes.size
        for (i in 0 until xcount) {
            // The mask cycles by position modulo 7 and is XORed with the per-pass key before being
            // applied to each character.
            val mask = when (i % 7) {
                0 -> 1
                1 -> 91
                2 -> 90
                3 -> 114
                4 -> 55
                5 -> 55
                else -> 28
            }
            xbytes[i] = (xbytes[i].code xor (xorkey xor mask)).toChar()
        }
        return String(xbytes).intern()
    }

    /**
     * The order must match the descriptor indexes: Boolean for 0, ProxyModeSerializer for 1, two
     * strings for 2 and 3, an Int for 4 and KeyValueEntrySerializer for 5.
     */
    public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(BooleanSerializer, ProxyModeSerializer,
        StringSerializer, StringSerializer, IntSerializer, KeyValueEntrySerializer)

    public override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    public override fun serialize(encoder: Encoder, value: ProxyConfig): Unit {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        // writeSelf emits only non-default properties unless the encoder asks for defaults, and
        // endStructure must follow it to close the structure.
        ProxyConfig.writeSelf(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    public override fun deserialize(decoder: Decoder): ProxyConfig {
        val serialDesc = descriptor
        var bitMask0 = 0
        var enabled = false
        var mode: ProxyMode? = null
        // A non-null guard state changes both how the read loop proceeds and which values the
        // constructor keeps.
        val guard: IntArray? = RuntimeGuard.state()
        var configUrl: String? = null
        var description: String? = null
        var priority = 0
        var settings: KeyValueEntry? = null
        val input = decoder.beginStructure(serialDesc)
        // Sequential formats deliver all six elements in order, so they are read directly, and
        // setting every mask bit lets the constructor take each argument.
        val readAll = input.decodeSequentially()
        if (readAll) {
            enabled = input.decodeBooleanElement(serialDesc, 0)
            mode = input.decodeSerializableElement(serialDesc, 1, ProxyModeSerializer) as ProxyMode?
            configUrl = input.decodeStringElement(serialDesc, 2)
            description = input.decodeStringElement(serialDesc, 3)
            priority = input.decodeIntElement(serialDesc, 4)
            settings = input.decodeSerializableElement(serialDesc, 5, KeyValueEntrySerializer) as KeyValueEntry?
            bitMask0 = 2147483647
        }
        // The index-driven loop handles formats that give elements in any order, and with a
        // non-null guard it also runs after the sequential read.
        if (readAll.not() || guard != null) {
            L@ while (true) {
                val index = input.decodeElementIndex(serialDesc)
                when (index) {
                    -1 -> break@L
                    0, 1, 2, 3, 4, 5 -> {
                    }
                    else -> throw UnknownFieldException(index)
                }
                // with the guard set, an element falls through to the ones after it
                if (index == 0) {
                    // Without the guard, each index reads its own element and continues; for index
                    // 2, only configUrl is read and bit 4 set. With the guard, index 2 reads
                    // configUrl, description, priority and settings in turn, giving mask 4 or 8 or
                    // 16 or 32 = 60, and then the loop stops.
                    enabled = input.decodeBooleanElement(serialDesc, 0)
                    bitMask0 = bitMask0 or 1
                    if (guard == null) continue@L
                }
                if (index <= 1) {
                    // The earlier mode is passed to the decoder as previousValue.
                    mode = input.decodeSerializableElement(serialDesc, 1, ProxyModeSerializer, mode) as ProxyMode?
                    bitMask0 = bitMask0 or 2
                    if (guard == null) continue@L
                }
                if (index <= 2) {
                    configUrl = input.decodeStringElement(serialDesc, 2)
                    bitMask0 = bitMask0 or 4
                    if (guard == null) continue@L
                }
                if (index <= 3) {
                    description = input.decodeStringElement(serialDesc, 3)
                    bitMask0 = bitMask0 or 8
                    if (guard == null) continue@L
                }
                if (index <= 4) {
                    priority = input.decodeIntElement(serialDesc, 4)
                    bitMask0 = bitMask0 or 16
                    if (guard == null) continue@L
                }
                // Reached for index 5, or through fall-through when the guard is set.
                settings = input.decodeSerializableElement(serialDesc, 5, KeyValueEntrySerializer, settings) as KeyValueEntry?
                bitMask0 = bitMask0 or 32
                if (guard != null) break@L
            }
        }
        input.endStructure(serialDesc)
        // Elements missing from the input leave their bits clear, so the constructor substitutes
        // defaults, and a null mode with bit 2 clear is never dereferenced.
        return ProxyConfig(
            bitMask0,
            enabled,
            mode,
            configUrl,
            description,
            priority,
            settings,
            null
        )
    }
}
