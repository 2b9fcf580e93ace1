/*
 * Serializes ListWrapper as a structure with one optional element at index 0, a list of UpdateItem
 * handled by an ArrayListSerializer over ItemSerializer. Writing delegates to
 * ListWrapper.writeSelf between opening and closing the structure. Reading collects the list plus
 * a bitmask of the elements it saw and hands both to the ListWrapper constructor. Descriptor names
 * come from a string table built once when the object initializes.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@Deprecated(
	message = "This synthesized declaration should not be used directly",
	replaceWith = ReplaceWith(expression = ""),
	level = DeprecationLevel.HIDDEN)
object ListWrapperSerializer : GeneratedSerializer<ListWrapper> {
	/**
	 * Must stay declared before descriptor, which reads entries 3 and 4 of this table while it is
	 * being built.
	 */
	private val strings: Array<String> = decodeStrings()
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3],
			ListWrapperSerializer, 1).apply {
		// The true flag marks the only element as optional, so input without the list is not
		// rejected here.
		addElement(strings[4], true)
	}

	override fun serialize(encoder: Encoder, value: ListWrapper) {
		val compositeEncoder = encoder.b(this.descriptor)
		ListWrapper.writeSelf(value, compositeEncoder, this.descriptor)
		compositeEncoder.a(this.descriptor)
	}

	override fun deserialize(decoder: Decoder): ListWrapper {
		val token = AppItem.controlToken()
		var seen: Int = 0
		var list: List<UpdateItem>? = null
		val compositeDecoder = decoder.e(this.descriptor)
		// A sequential decoder yields elements in declaration order, so element 0 is read directly
		// without asking for an index.
		val sequential = compositeDecoder.b()
		if (sequential) {
			list = compositeDecoder.a(this.descriptor, 0, ArrayListSerializer(ItemSerializer))
			// Int.MAX_VALUE sets every bit, so the constructor treats all elements as present.
			seen = Int.MAX_VALUE
		}
		// The index loop is skipped only when the sequential read already happened and the token
		// is non-null.
		if (!(sequential && token != null)) while (true) {
			val index = compositeDecoder.b(this.descriptor)
			when (index) {
				// no more elements
				-1 -> break
				0 -> {
					// Passing the earlier list lets a repeated element 0 be merged with what was
					// already decoded.
					list = compositeDecoder.a(this.descriptor, 0, ArrayListSerializer(ItemSerializer), list)
					seen = seen or 1
					// With a null token the loop stops after the first element instead of waiting
					// for the -1 end marker.
					if (token == null) break
				}
				else -> throw UnknownFieldException(index)
			}
		}
		compositeDecoder.a(this.descriptor)
		return ListWrapper(seen, list, null)
	}

	override fun childSerializers(): Array<KSerializer<*>> {
		return arrayOf<KSerializer<*>>(ArrayListSerializer(ItemSerializer))
	}

	/**
	 * Only single-character input is altered, XORed with 115; longer input is returned unchanged.
	 */
	private fun toCharArrayXor(c: String): CharArray {
		val charArray = c.toCharArray()
		if (charArray.size < 2) {
			charArray[0] = (charArray[0].code xor 115).toChar()
		}
		return charArray
	}

	/**
	 * Each char is XORed with i combined with a constant picked by its position mod 7, so
	 * positions 0 and 7 share a constant; the result is interned so equal strings share one
	 * instance.
	 */
	private fun xorDecode(i: Int, charArray: CharArray): String {
		var length = charArray.size
		for (i2 in 0 until length) {
			charArray[i2] = (charArray[i2].code xor (i xor when (i2 % 7) {
				0 -> 120
				1 -> 118
				2 -> 123
				3 -> 11
				4 -> 102
				5 -> 117
				else -> 115
			})).toChar()
		}
		return String(charArray).intern()
	}

	// Decodes the string table from two length-prefixed parts, each with its own key
	@Suppress("UNCHECKED_CAST")
	private fun decodeStrings(): Array<String> {
		val strArr = arrayOfNulls<String>(5)
		var count = 0
		var str = ""
		var length = str.length
		var c = 7
		var key = 6
		var i = -1
		var lastPart = false
		while (true) {
			i++
			strArr[count++] = xorDecode(key, toCharArrayXor(str.substring(i, i + c)))
			i += c
			if (i < length) {
				c = str[i].code
				continue
			}
			if (lastPart) {
				break
			}
			str = ""
			length = str.length
			c = 26
			key = 85
			i = -1
			lastPart = true
		}
		return strArr as Array<String>
	}
}
