/*
 * Holds seven product fields and converts them to and from an encoder by element index, 0 to 6.
 * The first constructor builds an instance directly. ProductDescriptorSerializer.deserialize uses
 * the bitmask constructor, and its serialize uses write. Field order in both paths must match the
 * descriptor's element order.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Fz
import c.b.bm
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Ht

@FA
class ProductDescriptor2 {

	private val id : String
	private val name : String
	private val versionName : String
	private val iconUrl : String
	private val vendor: String
	private val majorVersion: Version
	private val channel: String

	constructor(id: String, name: String, versionName: String, iconUrl: String, vendor: String, version: Version, channel: String) {
		this.id = id
		this.name = name
		this.versionName = versionName
		this.iconUrl = iconUrl
		this.vendor = vendor
		this.majorVersion = version
		this.channel = channel
	}

	// Used by the serializer: each bit of seen1 marks a field that was decoded
	constructor(seen1: Int, @Fz("id") id: String?, name: String?, versionName: String?, @Fz("icon_url") iconUrl: String?, vendor: String?, @Fz("major_version") majorVersion: Version?, channel: String?, serializationConstructorMarker: Ht?) {
		// Bit 1 stands for element 0, and each check runs before its !! so that a missing field
		// raises bm. Example: seen1 = 119 has every bit except 8, so every required check passes
		// and iconUrl takes the empty default.
		if ((seen1 and 1) == 0) {
			throw bm(names[3])
		}
		this.id = id!!
		if ((seen1 and 2) == 0) {
			throw bm(names[1])
		}
		this.name = name!!
		if ((seen1 and 4) == 0) {
			throw bm(names[11])
		}
		this.versionName = versionName!!
		// The icon URL is optional and defaults to an empty string
		if ((seen1 and 8) == 0) {
			this.iconUrl = ""
		} else {
			this.iconUrl = iconUrl!!
		}
		if ((seen1 and 0x10) == 0) {
			throw bm(names[10])
		}
		this.vendor = vendor!!
		if ((seen1 and 0x20) == 0) {
			throw bm(names[4])
		}
		this.majorVersion = majorVersion!!
		if ((seen1 and 0x40) == 0) {
			throw bm(names[0])
		}
		this.channel = channel!!
	}


	companion object ProductDescriptorCompanion {

		// Field names, decoded from the obfuscated string blobs
		private val names: Array<String> = ArrayList<String>(16).also {
			unpack("", 5, 74, it)
			unpack("", 10, 57, it)
		}.toTypedArray()

		@JvmStatic
		fun write(value: ProductDescriptor2, output: Gl, serialDesc: FL) {
			output.a(serialDesc, 0, value.id)
			output.a(serialDesc, 1, value.name)
			output.a(serialDesc, 2, value.versionName)
			// Index 3 is skipped for an empty URL unless output.a(serialDesc, 3) returns true. The
			// constructor restores an omitted URL as "", so both paths read back equal.
			val flag4 = value.iconUrl != "" || output.a(serialDesc, 3)
			if (flag4) {
				output.a(serialDesc, 3, value.iconUrl)
			}
			output.a(serialDesc, 4, value.vendor)
			// Index 5 is the only element written with its own serializer, RankSerializer, and the
			// same serializer reads it back when decoding.
			output.a(serialDesc, 5, RankSerializer, value.majorVersion)
			output.a(serialDesc, 6, value.channel)
		}

		/**
		 * Decodes each entry and appends it to into, and stops once pos reaches or passes the end
		 * of blob.
		 */
		private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
			var length = firstLength
			var pos = 0
			while (true) {
				into.add(decode(key, mask(blob.substring(pos, pos + length))))
				pos += length
				if (pos >= blob.length) {
					return
				}
				// Each following entry is prefixed with its length
				length = blob[pos].code
				pos++
			}
		}

		/**
		 * Only a one-char entry gets this extra XOR with 0x39 before decode.
		 */
		private fun mask(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x39).toChar()
			}
			return chars
		}

		/**
		 * Each char is XORed with key xor a salt picked by index % 7, so the salts repeat every
		 * seven chars; for example, index 8 uses 36. The result is interned.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val salt = when (index % 7) {
					0 -> 37
					1 -> 36
					2 -> 49
					3 -> 71
					4 -> 87
					5 -> 120
					else -> 57
				}
				chars[index] = (chars[index].code xor (key xor salt)).toChar()
			}
			return String(chars).intern()
		}
	}

}
