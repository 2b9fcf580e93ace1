/*
 * Removes the SettingsStore entries that match the session's timestamps, its name and a status
 * text picked by whether the session is enabled. Status texts come from a three-part table decoded
 * once per class load.
 */
package com.jetbrains.toolbox

private class StatusReporter(private val session: FileEntry) : Function1<SettingsStore, Unit> {
	override fun invoke(settings: SettingsStore) {
		val ts = session.timestamps
		val name = session.name
		// Enabled sessions match on the first decoded message, and all others on the third.
		val status = if (session.isEnabled) messages[0] else messages[2]
		settings.removeMatching(ts, name, status)
	}

	private companion object {
		private val messages = decodeMessages()

		// Each part after the first is preceded by a character holding its length
		private fun decodeMessages(): Array<String> {
			val raw = ""
			val parts = Array(3) { "" }
			var idx = 0
			var len = 6
			var i = -1
			while (true) {
				// Parts after the first begin one past the length character that precedes them.
				i++
				parts[idx++] = decodeString(7, decodeChars(raw.substring(i, i + len)))
				i += len
				if (i >= raw.length) break
				len = raw[i].code
			}
			return parts
		}

		private fun decodeChars(s: String): CharArray {
			val cs = s.toCharArray()
			if (cs.size < 2) cs[0] = (cs[0].code xor 31).toChar()
			return cs
		}

		private fun decodeString(salt: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val c = chars[i].code
				val m = when (i % 7) { 0 -> 104; 1 -> 118; 2 -> 110; 3 -> 17; 4 -> 127; 5 -> 81; else -> 31 }
				chars[i] = (c xor (salt xor m)).toChar()
			}
			return String(chars).intern()
		}
	}
}
