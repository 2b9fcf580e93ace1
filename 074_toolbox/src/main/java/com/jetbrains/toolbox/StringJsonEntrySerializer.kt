/*
 * Serializes SetDefaultOpenItem as a two-element structure: a string at index 0 and a JsonObject
 * at index 1. The init block fills a six-entry string table from length-prefixed chunks before
 * building the descriptor. It takes the serial name from strings[4] and the element names, in
 * order, from strings[5] and strings[3]. serialize hands the element writing to
 * SetDefaultOpenItem.write. deserialize gathers both values and a presence bitmask and passes them
 * to SetDefaultOpenItem's constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated(
	message = "This synthesized declaration should not be used directly",
	replaceWith = ReplaceWith(expression = ""),
	level = DeprecationLevel.HIDDEN
)
object StringJsonEntrySerializer : GeneratedSerializer<SetDefaultOpenItem> {
	override val descriptor: SerialDescriptor
        private val strings: Array<String>

        // Decodes the obfuscated string table, then builds the descriptor from it
        init {
            // Six slots are available, so the two sources together must yield at most six chunks.
            val ss = Array<String>(6) { "" }
            var `i` = 0
            var `s` = ""
            var `length` = s.length
            var `chunk` = 7.toChar()
            var `i1` = -1
            // Chunks of the first source are read here with key 9. Once that source is used up, s
            // switches to a second source whose first chunk is 27 long, and the inner loop reads
            // its chunks with key 117.
            outer@ while (true) {
                var `i2` = 9
                i1++
                var `s1` = s.substring(i1, i1 + chunk.code)
                var `i3` = -1
                while (true) {
                    val `s2` = decodeString(`i2`, toXorChars(s1))
                    when (`i3`) {
                        0 -> {
                            ss[i++] = s2
                            i1 += chunk.code
                            if (i1 < length) {
                                chunk = s[i1]
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            ss[i++] = s2
                            i1 += chunk.code
                            if (i1 < length) {
                                chunk = s[i1]
                                break
                            } else {
                                s = ""
                                length = s.length
                                chunk = 27.toChar()
                                i1 = -1
                            }
                        }
                    }
                    i2 = 117
                    i1++
                    `s1` = s.substring(i1, i1 + chunk.code)
                    `i3` = 0
                }
            }
            this.strings = ss
            // The count 2 must match the two addElement calls below, which fix the element order
            // that indices 0 and 1 refer to.
            val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2)
            pluginDescriptor.addElement(strings[5], false)
            pluginDescriptor.addElement(strings[3], false)
            descriptor = pluginDescriptor
        }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

	override fun serialize(encoder: Encoder, value: SetDefaultOpenItem) {
		val `desc` = descriptor
		val `iX` = encoder.beginStructure(desc)
		SetDefaultOpenItem.write(value, `iX`, desc)
		iX.endStructure(desc)
	}

	override fun deserialize(decoder: Decoder): SetDefaultOpenItem {
		val `inlineBuildFlag` = BuildFlags.mask
		// In seen, bit 0 marks name and bit 1 marks value, so a fully read input gives 1 or 2 = 3.
		var `seen` = 0
		var `name`: String? = null
		var `value`: JsonObject? = null
	var `i`: Int
            val `iU` = decoder.beginStructure(descriptor)
		// The build flag decides whether a sequential read ends the decoding
		var `sequential` = false
		// A format that answers true here supplies every element in descriptor order, so both are
		// read directly without asking for indices.
		if (iU.decodeSequentially()) {
			`name` = iU.decodeStringElement(descriptor, 0)
			`value` = iU.decodeSerializableElement(descriptor, 1, JsonObjectSerializer)
			`seen` = Int.MAX_VALUE
			`sequential` = inlineBuildFlag != 0
		}
		if (!`sequential`) {
			while (true)  {
				// -1 signals the end of the elements; only indices 0 and 1 are known, and any
				// other index raises UnknownFieldException.
				`i` = iU.decodeElementIndex(descriptor)
				if (`i` == -1) {
					break
				} else if (`i` == 0) {
					`name` = iU.decodeStringElement(descriptor, 0)
					`seen` = `seen` or 1
					if (inlineBuildFlag != 0) continue
				} else if (`i` != 1) {
					throw UnknownFieldException(`i`)
				}
				// The previously decoded JsonObject is passed as the old value, so a repeated
				// index 1 is handed to JsonObjectSerializer together with what was already read.
				`value` = iU.decodeSerializableElement(descriptor, 1, JsonObjectSerializer, `value`)
				`seen` = `seen` or 2
				if (inlineBuildFlag == 0) break
			}
		}
		iU.endStructure(descriptor)
		// The name, the JSON object and the bitmask go to the constructor together, so it can see
		// which elements were absent.
		return SetDefaultOpenItem(`seen`, `name`, `value`, null)
	}

	/**
	 * The entries line up with the element indices: StringSerializer for 0 and
	 * JsonObjectSerializer for 1.
	 */
	override fun childSerializers(): Array<KSerializer<*>> = (arrayOf<KSerializer<*>>(StringSerializer, JsonObjectSerializer))

    /**
     * Single-character slices get their one character XORed with 0x73; longer slices pass through
     * unchanged.
     */
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    /**
     * XORs each char with key xor an offset from a 7-position cycle. Example: with key 9 at index
     * 0, the offset is 113, and 9 xor 113 = 120 is the value applied to that char. Because XOR
     * undoes itself, applying the same key twice restores the input.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in 0 until chars.size) {
            val c = chars[i]
            val offset = when (i % 7) {
                0 -> 113
                1 -> 76
                2 -> 103
                3 -> 61
                4 -> 27
                5 -> 76
                else -> 115
            }
            chars[i] = (c.code xor (key xor offset)).toChar()
        }
        return String(chars).intern()
    }
}
