/*
 * Collects the Visual Studio 2017-and-later instances reported by the Win32 interop layer. The
 * native enumeration invokes a callback per instance, and each call appends a
 * VisualStudio2017Instance built from its four strings. Any Throwable raised while enumerating is
 * logged and turned into an empty list, so this method returns instead of propagating.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
	/**
	 * The failure message is decoded once, when the object initializes, not on each failure.
	 */
	private val failureLogMessage: String = decodeChars(57, prepareChars(""))

	fun enumerateInstances(): List<VisualStudio2017Instance> {
		return try {
			val list = ArrayList<VisualStudio2017Instance>()
			NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
				override fun callback(instanceId: String, installationPath: String, displayName: String, version: String) {
					list.add(VisualStudio2017Instance(instanceId, installationPath, displayName, version))
				}
			})
			// The list holds whatever the callbacks appended before the native call returned.
			list
		} catch (throwable: Throwable) {
			// Catching Throwable covers Errors as well as Exceptions, and both lead to an empty
			// result.
			Logger.c(throwable, failureLogMessage)
			emptyList()
		}
	}

	// Prepares an obfuscated string constant for decoding.
	private fun prepareChars(s: String): CharArray {
		val chars = s.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x75).toChar()
		}
		return chars
	}

	// Decodes an obfuscated string constant with a position-dependent XOR mask.
	private fun decodeChars(key: Int, chars: CharArray): String {
		// Each char is XORed with key XOR a mask that cycles every 7 positions.
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 32
				1 -> 33
				2 -> 117
				3 -> 8
				4 -> 29
				5 -> 3
				else -> 117
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
