/*
 * Lists installed Visual Studio 2017-or-later instances through a native Win32 interop call. Each
 * reported id, installation path, version and display name becomes a VisualStudio2017Instance in
 * enumeration order. Any Throwable raised during enumeration is logged and turned into an empty
 * list, so callers get a list and no exception.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
	fun enumerateInstances(): List<VisualStudio2017Instance> {
		try {
			val instances = arrayListOf<VisualStudio2017Instance>()
			NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, installationPath, installationVersion, displayName ->
				instances.add(VisualStudio2017Instance(instanceId, installationPath, installationVersion, displayName))
				true
			}

			return instances
		} catch (ex: Throwable) {
			// The log text is decoded only on this failure path and is not cached.
			Logger.c(ex, decodeString(38, toXorChars("")))
			return emptyList()
		}
	}

	// Strings are stored XOR-obfuscated and decoded at runtime
	private fun toXorChars(value: String): CharArray {
		// A single-character input gets one extra XOR with a fixed constant before decodeString
		// runs.
		val chars = value.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x57).toChar()
		}
		return chars
	}

	/**
	 * Each char is XORed with key XOR a mask chosen by index mod 7, and the result is interned.
	 */
	private fun decodeString(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 14
				1 -> 2
				2 -> 86
				3 -> 115
				4 -> 82
				5 -> 91
				else -> 87
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
