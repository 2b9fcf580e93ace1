/*
 * Ties an ItemHandle's name and RemoteConfig to the ContextRegistration that keeps its handler
 * registered. release unregisters that registration; SessionRegistry calls it on a new handle when
 * another handle already exists for the same item. toString joins a string-table entry, the
 * registration and a closing parenthesis.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.serialization.RemoteConfig

internal class ManagedItemHandle(private val name: String, private val resource: ContextRegistration, private val info: RemoteConfig) : ItemHandle {
	fun release() {
		this.resource.unregister()
	}

	override fun toString(): String {
		return strings[0] + this.resource + ')'
	}

	override fun getName(): String {
		return name
	}

	override fun getInfo(): RemoteConfig {
		return info
	}

	companion object {
		private val strings: Array<String> = decodeStrings()

		// Unpacks the length-prefixed string table in two passes with different keys.
		private fun decodeStrings(): Array<String> {
			val table = Array(4, { "" })
			var index = 0
			var data = ""
			var length = "".length
			var size = 14
			var pos = -1
			var key = 121
			var lastPart = false
			while (true) {
				pos++
				table[index++] = decode(key, toChars(data.substring(pos, pos + size)))
				pos += size
				if (pos < length) {
					size = data[pos].code
					continue
				}
				if (lastPart) {
					return table
				}
				data = ""
				length = "".length
				size = 8
				pos = -1
				key = 58
				lastPart = true
			}
		}

		private fun toChars(s: String): CharArray {
			val chars = s.toCharArray()
			// A single-character chunk gets an extra xor with 0x26 before decode applies its
			// position-based xor.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x26).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 14
					1 -> 108
					2 -> 118
					3 -> 19
					4 -> 22
					5 -> 17
					else -> 38
				}
				// With key 121, position 0 is xored with 121 xor 14 = 119, and the masks repeat
				// every seven characters.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
