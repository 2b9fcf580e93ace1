/*
 * Supplies native memory holding one fixed text. The text is computed once, and each invoke passes
 * it to stringPointer, so every caller gets its own new CloseableMemory block.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

object StringPointerSupplier : () -> CloseableMemory {
	/**
	 * Initialized once with the object and shared by every invoke.
	 */
	private val pointerText = decodeString(54, prepareChars(""))

	override fun invoke(): CloseableMemory = stringPointer(pointerText)

	private fun prepareChars(value: String) = value.toCharArray().also { if (it.size < 2) { it[0] = (it[0].code xor 0x5e).toChar() } }

	private fun decodeString(gid: Int, chars: CharArray) = chars.also { for (it in 0 until it.size) { chars[it] = (gid xor (when (it % 7) { 0 -> 98; 1 -> 119; 2 -> 111; 3 -> 16; 4 -> 80; 5 -> 35; else -> 94 }) xor chars[it].code).toChar() } }.let { String(it).intern() }
}
