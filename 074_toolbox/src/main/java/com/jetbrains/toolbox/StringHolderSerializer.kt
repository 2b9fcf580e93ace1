/*
 * Serializes RemoveDefaultOpenItem as a structure with a single string element at index 0, using
 * the kotlinx.serialization GeneratedSerializer contract. The init block runs when the object is
 * first accessed, so the descriptor exists before serialize or deserialize can be called. It first
 * fills a five-entry string table by cutting source strings into length-prefixed chunks and
 * XOR-transforming each chunk, then takes the serial name from strings[1] and the element name
 * from strings[0]. Writing is delegated to RemoveDefaultOpenItem.writeSelf. Reading collects the
 * value together with a bitmask of the elements it decoded.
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

@Deprecated(
	message = "This synthesized declaration should not be used directly",
	replaceWith = ReplaceWith(expression = ""),
	level = DeprecationLevel.HIDDEN
)
object StringHolderSerializer : GeneratedSerializer<RemoveDefaultOpenItem> {
	override val descriptor: SerialDescriptor
        private val strings: Array<String>

        // Decodes the obfuscated string table, then builds the descriptor from it
        init {
            // ss receives entries in the order they are produced and i counts them, so a sixth
            // entry would overflow this five-slot table.
            val ss = Array<String>(5) { "" }
            var `i` = 0
            var `s` = ""
            var `length` = s.length
            // chunk holds a slice length as a Char code; i1 starts one before the slice, and after
            // each slice the next character of s gives the following slice's length.
            var `chunk` = 11.toChar()
            var `i1` = -1
            // Every chunk of the first source is read here with key 33, because a non-final chunk
            // breaks back to this loop. When that source ends, s is replaced by a second source
            // whose first chunk is 5 long, and the inner loop reads all of its chunks with key 16
            // until it ends.
            outer@ while (true) {
                var `i2` = 33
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
                                chunk = 5.toChar()
                                i1 = -1
                            }
                        }
                    }
                    i2 = 16
                    i1++
                    `s1` = s.substring(i1, i1 + chunk.code)
                    `i3` = 0
                }
            }
            // strings must be assigned before the descriptor is built, because the serial name and
            // element name are taken from it.
            this.strings = ss
            // The element count 1 must match the single addElement call below and the only index,
            // 0, that deserialize accepts.
            val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 1)
            pluginDescriptor.addElement(strings[0], false)
            descriptor = pluginDescriptor
        }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

	/**
	 * beginStructure and endStructure must bracket writeSelf so the element it writes falls inside
	 * this descriptor's structure.
	 */
	override fun serialize(encoder: Encoder, value: RemoveDefaultOpenItem) {
		val `desc` = descriptor
		val `iX` = encoder.beginStructure(desc)
		RemoveDefaultOpenItem.writeSelf(value, `iX`, desc)
		iX.endStructure(desc)
	}

	override fun deserialize(decoder: Decoder): RemoveDefaultOpenItem {
		val inlineBuildFlag = BuildFlags.flag
		// seen is a bitmask of decoded elements, with bit 0 standing for index 0; a sequential
		// read sets every bit at once with Int.MAX_VALUE.
		var `seen` = 0
		var `value`: String? = null
	var `i`: Int
            val `iU` = decoder.beginStructure(descriptor)
		// The build flag decides whether a sequential read ends the decoding
		var `sequential` = false
		if (iU.decodeSequentially()) {
			`value` = iU.decodeStringElement(descriptor, 0)
			`seen` = 2147483647
			`sequential` = inlineBuildFlag == 0
		}
		if (!`sequential`) {
			while (true)  {
				// decodeElementIndex returns -1 when the input has no more elements; any index
				// other than 0 lies outside the descriptor and raises UnknownFieldException.
				`i` = iU.decodeElementIndex(descriptor)
				if (`i` == -1) {
					break
				} else if (`i` == 0) {
					`value` = iU.decodeStringElement(descriptor, 0)
					// Example: an input holding only this element leaves seen = 1.
					`seen` = `seen` or 1
					if (inlineBuildFlag != 0) break
				} else {
					throw UnknownFieldException(`i`)
				}
			}
		}
		iU.endStructure(descriptor)
		// The bitmask is passed along with the value, so the constructor receives both the data
		// and the set of elements that were present.
		return RemoveDefaultOpenItem(`seen`, `value`, null)
	}

	/**
	 * The position of each serializer matches the element index, so StringSerializer serves
	 * element 0.
	 */
	override fun childSerializers(): Array<KSerializer<*>> = (arrayOf<KSerializer<*>>(StringSerializer))

    /**
     * A slice of exactly one character also has that character XORed with 0x71; longer slices are
     * passed to decodeString unchanged.
     */
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x71).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor an offset that repeats every 7 positions. Example: with key
     * 33 at index 8, i % 7 = 1 gives offset 105, and 33 xor 105 = 72, so that char is XORed with
     * 72. The result is interned, so equal results share one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in 0 until chars.size) {
            val c = chars[i]
            val offset = when (i % 7) {
                0 -> 64
                1 -> 105
                2 -> 33
                3 -> 80
                4 -> 17
                5 -> 55
                else -> 113
            }
            chars[i] = (c.code xor (key xor offset)).toChar()
        }
        return String(chars).intern()
    }
}
