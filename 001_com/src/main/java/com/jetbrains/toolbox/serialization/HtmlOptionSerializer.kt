/*
 * Serializes HtmlOption as a two-element structure, a string at index 0 and a boolean at index 1,
 * and rebuilds it when decoding. serialize opens a structure on DESCRIPTOR and hands the element
 * writes to HtmlOption.writeSelf, so the indices used there must match the element order added
 * here. deserialize reads the elements into locals and builds the HtmlOption only after
 * endStructure. How many elements it reads depends on whether AppDescriptor.getKey() returns null.
 * The string table is declared before DESCRIPTOR, so it is filled first when the object
 * initializes, and DESCRIPTOR can read its names from it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
object HtmlOptionSerializer : GeneratedSerializer<HtmlOption> {
	// Unpacks the string table: two blobs of chunks, each chunk followed by the length of the next one
	private val strings: Array<String> = run {
		// The size must equal the total number of chunks across both blobs, because each decoded
		// chunk takes the next slot through count++.
		val decoded = arrayOfNulls<String>(6)
		var count = 0
		var blob = ""
		var seed = 4
		var chunkLength = 5
		var position = -1
		var lastBlob = false
		// Each pass first moves position past the length char (from -1 to 0 on the first pass) and
		// decodes chunkLength chars. It then reads the char just after the chunk as the next
		// length. For example, with chunkLength 5 the chunk is chars 0..4, char 5 holds the next
		// length, and the next chunk starts at 6.
		while (true) {
			position++
			decoded[count++] = decodeStrings(seed, toXorChars(blob.substring(position, position + chunkLength)))
			position += chunkLength
			if (position < blob.length) {
				chunkLength = blob[position].code
				continue
			}
			// When the first blob is used up, the second blob is read with its own seed and first
			// chunk length. Once the second blob runs out, the loop ends.
			if (lastBlob) break
			blob = ""
			seed = 71
			chunkLength = 9
			position = -1
			lastBlob = true
		}
		@Suppress("UNCHECKED_CAST")
		decoded as Array<String>
	}

	/**
	 * Two elements, both non-optional; the order they are added in fixes indices 0 and 1, which
	 * writeSelf and deserialize use.
	 */
	private val DESCRIPTOR: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2).apply {
		addElement(strings[4], false)
		addElement(strings[1], false)
	}
	override val descriptor: SerialDescriptor
		get() = DESCRIPTOR

	@OptIn(InternalSerializationApi::class)
	override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

	/**
	 * The order matches the element indices: StringSerializer for 0 and BooleanSerializer for 1.
	 */
	@OptIn(InternalSerializationApi::class)
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, BooleanSerializer)

	override fun serialize(encoder: Encoder, value: HtmlOption){
		encoder.beginStructure(DESCRIPTOR).run {
			HtmlOption.writeSelf(value, this, DESCRIPTOR)
			endStructure(DESCRIPTOR)
		}
	}

	override fun deserialize(decoder: Decoder): HtmlOption{
		var noObfuscation: String?
		noObfuscation = AppDescriptor.getKey()
		// Bit 0 marks that element 0 was read and bit 1 that element 1 was read; sequential
		// decoding sets every bit at once with MAX_VALUE.
		var seen1 = 0
		var local0: String? = null
		var local1 = false
		run {
			decoder.beginStructure(DESCRIPTOR).run {
				// Without a key the loop reads both elements once and stops
				run decoding@{
					// In sequential mode both elements are read in index order without asking the
					// decoder for indices. With a non-null key this ends decoding; with a null
					// key, control goes on into the index loop.
					if (decodeSequentially()) {
						local0 = decodeStringElement(DESCRIPTOR, 0)
						local1 = decodeBooleanElement(DESCRIPTOR, 1)
						seen1 = Int.Companion.MAX_VALUE
						if (noObfuscation != null) return@decoding
					}
					while (true) {
						val index = decodeElementIndex(DESCRIPTOR)
						when (index) {
							CompositeDecoder.Companion.DECODE_DONE -> break
							// With a key, the loop returns for the next index after each element
							// until DECODE_DONE. With no key, index 0 also reads element 1
							// directly and leaves the loop.
							0 -> {
								local0 = decodeStringElement(DESCRIPTOR, 0)
								seen1 = seen1 or 0x00000001
								if (noObfuscation != null) continue
								local1 = decodeBooleanElement(DESCRIPTOR, 1)
								seen1 = seen1 or 0x00000002
								break
							}
							1 -> {
								local1 = decodeBooleanElement(DESCRIPTOR, 1)
								seen1 = seen1 or 0x00000002
								if (noObfuscation == null) break
							}
							else -> throw UnknownFieldException(index)
						}
					}
				}
				endStructure(DESCRIPTOR)
			}
		}
		// A missing string throws NullPointerException through null!!, while a missing boolean
		// keeps its default of false.
		return HtmlOption(local0?:null!!, local1)
	}

	/**
	 * XORs each char with the seed combined with one of seven values picked by i % 7, so index 8
	 * uses the same value as index 1. The result is then interned.
	 */
	private fun decodeStrings(seed: Int, cipherChars: CharArray): String {
		var i = 0
		val l = cipherChars.size
		while(l > i) {
			cipherChars[i] = (cipherChars[i].code xor (seed xor when(i % 7){
				0 -> 106
				1 -> 84
				2 -> 75
				3 -> 6
				4 -> 77
				5 -> 91
				else -> 102
			})).toChar()
			i++
		}
		return String(cipherChars).intern()
	}

	/**
	 * Only a one-char chunk gets an extra XOR with 102 before decodeStrings; longer chunks pass
	 * through unchanged.
	 */
	private fun toXorChars(string: String): CharArray {
		val chars = string.toCharArray()
		if (chars.size < 2) chars[0] = (chars[0].code xor 102).toChar()
		return chars
	}
}
