/*
 * A no-argument task that opens a connection through the manager's resolver for the program held
 * in a shared reference, then connects it under the stored name. On success it passes a decoded
 * string plus the name to W7.i.b. A Throwable from connect is caught and passed to W7.i.c, and the
 * notifier shows it along with the program's display name and the exception message. The strings
 * come from a five-entry table the companion decodes once.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import org.tinylog.a.W7

private class ConnectionOpener(manager: ActionManager, request: Ref.ObjectRef<ProgramService>, name: String) : Lambda<Unit>(0), Function0<Unit> {
	companion object {
		private val strings: Array<String> = lookupTag()

		private fun toKeyedChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0xc).toChar()
			}
			return chars
		}

		private fun decodeChars(key: Int, chars: CharArray): String {
			val size = chars.size
			var j = 0
			while (j < size) {
				val mask = when (j % 7) {
					0 -> 58
					1 -> 4
					2 -> 120
					3 -> 97
					4 -> 25
					5 -> 69
					else -> 12
				}
				chars[j] = (chars[j].code xor (key xor mask)).toChar()
				j++
			}
			return String(chars).intern()
		}

		// Decodes the packed table in two passes, each with its own key
		@Suppress("UNCHECKED_CAST")
		private fun lookupTag(): Array<String> {
			val result = arrayOfNulls<String>(5)
			var count = 0
			var packed = ""
			var length = packed.length
			var chunk = 21
			var pos = -1
			var key = 60
			var secondPass = false
			while (true) {
				pos++
				result[count++] = decodeChars(key, toKeyedChars(packed.substring(pos, pos + chunk)))
				pos += chunk
				if (pos < length) {
					chunk = packed[pos].code
					continue
				}
				if (secondPass) {
					break
				}
				packed = ""
				length = packed.length
				chunk = 2
				pos = -1
				key = 118
				secondPass = true
			}
			return result as Array<String>
		}
	}

	override fun invoke() {
		// request.element is read at call time, so whatever was last stored in the shared
		// reference is used; open sits outside the try, so its failures reach the caller.
		val connection = ActionManager.getResolver(manager).open(request.element)
		try {
			connection.connect(name)
			W7.i.b(strings[0] + name)
		}
		catch (e: Throwable) {
			W7.i.c(strings[4] + name + strings[2] + e.message)
			ActionManager.getNotifier(manager).showError(strings[1] + request.element.getInfo().getDisplayName() + strings[3] + e.message)
		}
	}

	private val request: Ref.ObjectRef<ProgramService> = request
	private val manager: ActionManager = manager
	private val name: String = name
}
