/*
 * Runs an update for the catalog entry that belongs to a document: it looks the entry up, gets an
 * update context on the manager's channel, asks the task factory for an update bound to the given
 * DownloadTask, and hands all three to startUpdate. A missing result at any step stops the run and
 * reports a decoded error message, and a missing update is also logged with the channel and build
 * label.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import org.tinylog.Za.ZVk

private class UpdateRunner(private val outer: UpdateManager, private val file: Zga) : Function2<EntryCatalog, DownloadTask, Unit> {
	override fun invoke(environment: EntryCatalog, task: DownloadTask) {
		val tool = outer.getStore().getCatalog().findLocalEntry(file)
		if (tool == null) {
			outer.getReporter().reportError(messages[3])
			return
		}
		ZVk.Zd.Zd(messages[4] + tool.getTool().describe())
		val entry = tool.getContext(updateMode = true, updateChannel = outer.getChannel())
		if (entry == null) {
			outer.getReporter().reportError(messages[0])
			return
		}
		val dest = tool.getTool()
		val update = outer.getTaskFactory().create(dest, task)
		if (update == null) {
			val channel = entry.getTarget().getUpdateChannel()
			val next = messages[2] + channel + messages[5] + BuildInfo.getLabel()
			ZVk.Zd.Zc(next)
			outer.getReporter().reportError(next)
			return
		}
		outer.startUpdate(tool, entry, update, false)
	}

	private companion object {
		private val messages = decodeMessages()

		// Two blobs with different salts; each part after the first is preceded by a character holding its length
		private fun decodeMessages(): Array<String> {
			val parts = Array(7) { "" }
			var idx = 0
			var raw = ""
			var len = 25
			var i = -1
			while (true) {
				i++
				parts[idx++] = decodeString(108, decodeChars(raw.substring(i, i + len)))
				i += len
				if (i >= raw.length) break
				len = raw[i].code
			}
			raw = ""
			len = 2
			i = -1
			while (true) {
				i++
				parts[idx++] = decodeString(45, decodeChars(raw.substring(i, i + len)))
				i += len
				if (i >= raw.length) break
				len = raw[i].code
			}
			return parts
		}

		private fun decodeChars(s: String): CharArray {
			val cs = s.toCharArray()
			if (cs.size < 2) cs[0] = (cs[0].code xor 54).toChar()
			return cs
		}

		private fun decodeString(salt: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val c = chars[i].code
				val m = when (i % 7) { 0 -> 98; 1 -> 123; 2 -> 121; 3 -> 100; 4 -> 105; 5 -> 69; else -> 54 }
				chars[i] = (c xor (salt xor m)).toChar()
			}
			return String(chars).intern()
		}
	}
}
