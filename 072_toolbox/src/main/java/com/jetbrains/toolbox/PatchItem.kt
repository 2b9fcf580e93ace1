/*
 * Wraps one tree node as a patch entry and reads name, URL, checksum, signature and size afresh on
 * each access. Keys come from a seven-entry strings table, decoded once with the same chunk scheme
 * as Artifact but with its own keys, masks and single-char XOR.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PatchItem(private val node: fR) {

	/**
	 * Signature and size do not count toward completeness.
	 */
	val isComplete: Boolean get() = name != "" && url != "" && checksum != ""

	val name: String get() = node.a(strings[1]).str()

	val url: String get() = node.a(strings[3]).str()

	val checksum: String get() = node.a(strings[0]).str()

	val signature: String get() = node.a(strings[4]).str()

	val size: Long get() = node.a(strings[2]).a(0L)

	/**
	 * Unlike Artifact.copyNode, this never hands out the wrapped node itself, only the result of
	 * node.C().
	 */
	fun copyNode(): fR = node.C()

	/**
	 * Equality and hash code both follow the wrapped node.
	 */
	override operator fun equals(other: Any?) = node == (other as? PatchItem)?.node

	override fun hashCode() = node.hashCode()

	companion object {
		// Each source holds length-prefixed encrypted chunks; the first chunk's length and the source's key are given alongside
		@Suppress("UNCHECKED_CAST")
		private val strings: Array<String> = run {
			val result = arrayOfNulls<String>(7)
			var count = 0
			for ((source, firstLength, key) in listOf(Triple("", 8, 75), Triple("", 6, 98))) {
				var position = 0
				var chunkLength = firstLength
				while (true) {
					result[count++] = decode(key, prepare(source.substring(position, position + chunkLength)))
					position += chunkLength
					if (position >= source.length) break
					chunkLength = source[position].code
					position++
				}
			}
			result as Array<String>
		}

		private fun prepare(s: String) =
				s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 0x32).toChar() }

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 17
					1 -> 18
					2 -> 71
					3 -> 94
					4 -> 127
					5 -> 68
					else -> 50
				}
				// For key 75 at index 0 the mask is 17, giving 75 xor 17 = 90 applied to that
				// char.
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
