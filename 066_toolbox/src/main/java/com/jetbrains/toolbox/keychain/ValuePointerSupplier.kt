/*
 * Supplies native memory holding one fixed value text. Each invoke wraps the same precomputed
 * string with stringPointer, so callers receive a new CloseableMemory every time.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

object ValuePointerSupplier : () -> CloseableMemory {
	/**
	 * Computed once at object initialization and reused by every invoke.
	 */
	private val valueText = decodeString(118, prepareChars(""))

	override fun invoke(): CloseableMemory = stringPointer(valueText)

	private fun prepareChars(value: String) = value.toCharArray().also { if (it.size < 2) { it[0] = (it[0].code xor 0x7a).toChar() } }

	private fun decodeString(gid: Int, chars: CharArray) = chars.also { for (it in 0 until it.size) { chars[it] = (gid xor (when (it % 7) { 0 -> 8; 1 -> 74; 2 -> 2; 3 -> 5; 4 -> 77; 5 -> 97; else -> 122 }) xor chars[it].code).toChar() } }.let { String(it).intern() }
}
