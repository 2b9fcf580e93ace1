/*
 * Runs the default operation for one product and reports the outcome. execute asks the hub's
 * appUpdates for the descriptor's operation and calls runDefault; on success it passes a message
 * built from messages[0] and the descriptor to W7.i.b. On any Throwable it passes the throwable
 * and a composed message to W7.i.c and shows an error notification built from other table entries.
 * The five-entry message table is filled once when the companion is initialised.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class RunAndLogAction(val hub: ServiceHub, private val descriptor: ProductDescriptor) : () -> Unit {
	companion object {
		private val messages = initMessages()

		// Decodes the message table from two packed, length-prefixed strings.
		@JvmStatic
		private fun initMessages(): Array<String?> {
			val result = arrayOfNulls<String>(5)
			var count = 0
			var packed = ""
			var packedLength = "".length
			// The first chunk length comes from this char code, and later lengths are read from
			// the packed text itself.
			var chunkLength = '\u0015'.code
			var pos = -1
			outer@ while (true) {
				var key = 107
				// Because pos starts at -1, this increment makes the first chunk begin at index 0;
				// later increments step over the length character that precedes each chunk.
				pos++
				var chunk = packed.substring(pos, pos + chunkLength)
				var stage = -1
				while (true) {
					val decoded = decode(key, toChars(chunk))
					// Stage -1 handles chunks of the first packed string and stage 0 handles the
					// second; only stage 0 returns once its string is exhausted.
					when (stage) {
						0 -> {
							result[count++] = decoded
							pos += chunkLength
							if (pos < packedLength) {
								chunkLength = packed[pos].code
							} else {
								return result
							}
						}
						else -> {
							result[count++] = decoded
							pos += chunkLength
							if (pos < packedLength) {
								chunkLength = packed[pos].code
								continue@outer
							}
							// When the first string runs out, state is reset for the second
							// string, with a new initial chunk length and pos back at -1.
							packed = ""
							packedLength = "".length
							chunkLength = '\u0002'.code
							pos = -1
						}
					}
					key = 107
					pos++
					chunk = packed.substring(pos, pos + chunkLength)
					stage = 0
				}
			}
		}

		@JvmStatic
		private fun toChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 57).toChar()
			}
			return charArray
		}

		@JvmStatic
		private fun decode(n: Int, charArray: CharArray): String {
			var idx = 0
			val len = charArray.size
			while (idx < len) {
				charArray[idx] = (charArray[idx].code xor (n xor when (idx % 7) {
					0 -> 45
					1 -> 66
					2 -> 110
					3 -> 87
					4 -> 8
					5 -> 79
					else -> 57
				})).toChar()
				idx++
			}
			return String(charArray).intern()
		}
	}

	override fun invoke() = execute()

	fun execute() {
		val runner = hub.appUpdates.operationFor(descriptor)
		// Catching Throwable means errors as well as exceptions are reported here rather than
		// escaping from invoke.
		try {
			runner.runDefault()
			W7.i.b("${messages[0]}$descriptor")
		} catch (t: Throwable) {
			W7.i.c(t, "${messages[4]}$descriptor${messages[2]}${t.message}")
			// The text joins the handle's state and the exception message; a throwable with no
			// message renders as "null" in the template.
			hub.notifications.showError("${messages[1]}${descriptor.getHandle().getState()}${messages[3]}${t.message}")
		}
	}
}
