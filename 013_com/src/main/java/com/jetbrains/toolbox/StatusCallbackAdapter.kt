/*
 * Acts as a Kotlin function reference to a one-argument method of CoroutineLauncher. Invoking it
 * forwards the block to invokeDelegate on the bound launcher. The reflection members report
 * CoroutineLauncher as the owner and take the name and signature from a three-entry table decoded
 * once in the companion.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * FunctionReference(1, launcher) records arity 1 and binds the launcher as receiver.
 */
internal class StatusCallbackAdapter(launcher: CoroutineLauncher): FunctionReference(1, launcher), Function1<Function0<Unit>, Unit> {
    override fun invoke(block: Function0<Unit>) {
        (receiver as CoroutineLauncher).invokeDelegate(block)
    }

	override fun getOwner(): KDeclarationContainer =
		Reflection.getOrCreateKotlinClass(CoroutineLauncher::class.java)

	override val name: String
		get() = decodedStrings[0]

	/**
	 * Name and signature come from separate table entries, which must describe the same method for
	 * reflection to agree.
	 */
	override fun getSignature(): String = decodedStrings[2]

	companion object {
		private val decodedStrings: Array<String> = decodeAll();

		// The data is split into segments; every segment after the first is preceded by its length
		@JvmStatic
        private fun decodeAll(): Array<String> {
			// This decoder uses a do-while that reads the next length only while data remains,
			// with the same segment layout.
			val strings: Array<String?> = arrayOfNulls<String>(3)
			var count: Int = 0
			val encoded: String = ""
			var segmentLength: Int = 11
			var position: Int = -1
			do {
				position++
				strings[count++] = xorDecode(115, encoded.substring(position, position + segmentLength))
				position += segmentLength
				if (position < encoded.length) {
					segmentLength = encoded[position].code
				}
			} while (position < encoded.length)
			@Suppress("UNCHECKED_CAST")
			return strings as Array<String>
		}

		@JvmStatic
        private fun toXorChars(s: String): CharArray {
			val result: CharArray = s.toCharArray()
			if (result.size  < 2) {
				// Only a one-char string gets this extra XOR with 43.
				result[0] = (result[0].code xor 43).toChar()
			}
			return result
		}

		@JvmStatic
        private fun decodeChars(i: Int, chars: CharArray): String {
			var index: Int = 0
			while (chars.size  > index) {
				var magic: Int
                when (index % 7) {
					0 -> magic = 61;
					1 -> magic = 97;
					2 -> magic = 23;
					3 -> magic = 110;
					4 -> magic = 76;
					5 -> magic = 85;
                    else -> magic = 43;
                }
				chars[index] = (chars[index].code xor (i.xor(magic))).toChar()
				index++
			}
			return String(chars).intern()
		}

		@JvmStatic
        private fun xorDecode(i: Int, s: String): String {
			val chars: CharArray = toXorChars(s)
			return decodeChars(i, chars)
		}
	}
}
