/*
 * Serializes and deserializes ProjectEntry as a structure with four elements: a string, a
 * ProductInfoData handled by ItemSerializer3, a list of ToolEntry values and a second string. The
 * descriptor's class and element names come from a private string table that is built once when
 * the object initializes. Because strings is declared before descriptor, the table is ready when
 * the descriptor reads it. serialize hands the writing to ProjectEntry.writeSelf. deserialize
 * collects the elements, along with a bitmask of which ones it saw, and passes both to a
 * ProjectEntry constructor.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ItemSerializer2 : GeneratedSerializer<ProjectEntry> {
	/**
	 * Filled first because the descriptor initializer below reads entries 0, 1, 3, 5 and 7 from
	 * it.
	 */
	private val strings: Array<String> = decodeStrings()

	/**
	 * The element order here (indexes 0 to 3) must match childSerializers and the index cases in
	 * deserialize, and every element is added as non-optional.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 4).apply {
		addElement(strings[1], false)
		addElement(strings[3], false)
		addElement(strings[5], false)
		addElement(strings[7], false)
	}

	override fun typeParametersSerializers(): Array<KSerializer<*>> {
		return super.typeParametersSerializers()
	}

	override fun childSerializers(): Array<KSerializer<*>> {
		return arrayOf(
			StringSerializer,
			ItemSerializer3,
			ListSerializer(ToolEntrySerializer),
			StringSerializer
		)
	}

	override fun serialize(encoder: Encoder, value: ProjectEntry) {
		val serialDesc = descriptor
		val ref = encoder.beginStructure(serialDesc)
		ProjectEntry.writeSelf(value, ref, serialDesc)
		ref.endStructure(serialDesc)
	}

	/**
	 * Each local stays null until its element is read. seen1 gets one bit per element index (bit 0
	 * for element 0 up to bit 3 for element 3), so a complete read through the loop gives 15.
	 */
	override fun deserialize(decoder: Decoder): ProjectEntry {
		val serialDesc = descriptor
		var str3: String? = null
		var obj: ProductInfoData? = null
		var list: List<ToolEntry>? = null
		var st2: String? = null
		var seen1 = 0
		val composite = decoder.beginStructure(serialDesc)
		// When the format decodes sequentially, all four elements are read in index order without
		// asking for indexes, and seen1 becomes Int.MAX_VALUE so every bit counts as present.
		if (composite.decodeSequentially()) {
			st2 = composite.decodeStringElement(serialDesc, 0)
			obj = composite.decodeSerializableElement(serialDesc, 1, ItemSerializer3)
			list = composite.decodeSerializableElement(serialDesc, 2, ListSerializer(ToolEntrySerializer))
			str3 = composite.decodeStringElement(serialDesc, 3)
			seen1 = Int.MAX_VALUE
		} else {
			var z = true
			while (z) {
				// -1 is the end-of-structure marker, and any index above 3 throws
				// UnknownFieldException.
				val dD = composite.decodeElementIndex(serialDesc)
				when (dD) {
					-1 -> z = false
					0 -> {
						st2 = composite.decodeStringElement(serialDesc, 0)
						seen1 = seen1 or 1
					}
					1 -> {
						// The value already read is passed as the previous value, for the case
						// where this element appears again.
						obj = composite.decodeSerializableElement(serialDesc, 1, ItemSerializer3, obj)
						seen1 = seen1 or 2
					}
					2 -> {
						list = composite.decodeSerializableElement(serialDesc, 2, ListSerializer(ToolEntrySerializer), list)
						seen1 = seen1 or 4
					}
					3 -> {
						str3 = composite.decodeStringElement(serialDesc, 3)
						seen1 = seen1 or 8
					}
					else -> throw UnknownFieldException(dD)
				}
			}
		}
		composite.endStructure(serialDesc)
		return ProjectEntry(seen1, st2, obj, list, str3, null)
	}

	// Builds the encrypted string table: two data blocks, each split into length-prefixed chunks.
	@Suppress("UNCHECKED_CAST")
	private fun decodeStrings(): Array<String> {
		// The first block starts with a 26-character chunk under key 34. After each chunk, the
		// code of the next character gives the length of the following chunk, until the block
		// ends. Then the loop switches once to a second block, starting with a 7-character chunk
		// under key 19, and stops when that block ends.
		val table = arrayOfNulls<String>(8)
		var i = 0
		var data = ""
		var length = "".length
		var chunk = 0x1a
		var index = -1
		var key = 34
		var second = false
		while (true) {
			// This step moves past the length character before each chunk is read.
			index++
			table[i++] = decodeString(key, toXorChars(data.substring(index, index + chunk)))
			index += chunk
			if (index < length) {
				chunk = data[index].code
				continue
			}
			if (second) break
			data = ""
			length = "".length
			chunk = 7
			index = -1
			key = 19
			second = true
		}
		return table as Array<String>
	}

	/**
	 * Only a single-character chunk gets the extra XOR with 0x2c on its first character; longer
	 * chunks pass through unchanged.
	 */
	private fun toXorChars(ref: String): CharArray {
		val chars = ref.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x2c).toChar()
		}
		return chars
	}

	/**
	 * Each character is XORed with base xor a value picked by its position mod 7, so the mask
	 * repeats every seven characters. For example, position 8 in the first block uses 34 xor 77 =
	 * 111.
	 */
	private fun decodeString(base: Int, ref: CharArray): String {
		for (i in ref.indices) {
			val bM = when (i % 7) {
				0 -> 120
				1 -> 77
				2 -> 16
				3 -> 81
				4 -> 31
				5 -> 45
				else -> 44
			}
			ref[i] = (ref[i].code xor (base xor bM)).toChar()
		}
		// intern() returns the canonical instance, so equal decoded strings share one object.
		return String(ref).intern()
	}
}
