/*
 * Runs an update check under a progress task. startTask creates a NORMAL task titled with the
 * decoded constant through the scheduler's source provider, passes that task with the payload to
 * runCheckForUpdates, and then unregisters it.
 */
package com.jetbrains.toolbox

internal class StartTaskAction(private val handler: UserRequestHandler, private val payload: ResultPayload) :
	() -> Unit {
	companion object {
		private val taskTitle = decode(53, toChars(""))
		@JvmStatic
		private fun toChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 84).toChar()
			}
			return charArray
		}

		@JvmStatic
		private fun decode(n: Int, charArray: CharArray): String {
			var idx = 0
			val len = charArray.size
			while (idx < len) {
				// Each character is XORed with n combined with a value that depends on its index
				// modulo 7.
				charArray[idx] = (charArray[idx].code xor (n xor when (idx % 7) {
					0 -> 62
					1 -> 87
					2 -> 110
					3 -> 120
					4 -> 80
					5 -> 64
					else -> 84
				})).toChar()
				idx++
			}
			return String(charArray).intern()
		}
	}

	override fun invoke() = startTask()

	fun startTask() {
		val task = handler.scheduler.getSourceProvider().createTask(taskTitle, ProgressKind.NORMAL)
		// Unregistering is not in a finally block, so it happens only when runCheckForUpdates
		// returns normally.
		handler.scheduler.runCheckForUpdates(payload, task)
		task.unregister()
	}
}
