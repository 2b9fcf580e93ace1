/*
 * Singleton callback that ends the process with exit status 0 when invoked.
 */
package com.jetbrains.toolbox.interop.cef

internal object TrayIconExitAction : () -> Unit {

	override fun invoke() {
		exit(0)
	}

	/**
	 * Typed as Nothing; the throw after System.exit satisfies that return type, because
	 * System.exit is not declared as Nothing.
	 */
	private fun exit(code: Int): Nothing {
		System.exit(code)
		throw RuntimeException(exitErrorMessage)
	}

	private val exitErrorMessage: String = decode(94, toChars(""))

	// Strings are kept encoded and decoded when the object is initialized.
	private fun toChars(text: String): CharArray {
		val chars = text.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x39).toChar()
		}
		return chars
	}

	/**
	 * Same XOR scheme of key and a seven-step repeating mask, with different mask values.
	 */
	private fun decode(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 35
				1 -> 107
				2 -> 76
				3 -> 72
				4 -> 105
				5 -> 112
				else -> 57
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}

}
