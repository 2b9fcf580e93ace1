/*
 * A no-argument task that trims the stored builds of unlocked installed entries in the catalog. It
 * creates a session and acquires it from the session queue. For each entry with more versions than
 * it should keep, it starts a child task, adds it to the active session's cancel listeners and
 * asks the manager to remove every version outside the kept list. The hidden flag picks HIDDEN or
 * INFERIOR visibility, decides whether errors reach the notifier and whether the keep count comes
 * from settings.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

private class ItemsLoader(manager: ActionManager, hidden: Boolean) : Lambda<Unit>(0), Function0<Unit> {
	companion object {
		private val strings: Array<String> = lookupTag()

		private fun toKeyedChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x78).toChar()
			}
			return chars
		}

		private fun decodeChars(key: Int, chars: CharArray): String {
			val size = chars.size
			var j = 0
			while (j < size) {
				val mask = when (j % 7) {
					0 -> 94
					1 -> 86
					2 -> 44
					3 -> 93
					4 -> 110
					5 -> 60
					else -> 120
				}
				chars[j] = (chars[j].code xor (key xor mask)).toChar()
				j++
			}
			return String(chars).intern()
		}

		// Decodes the packed table in two passes, each with its own key
		@Suppress("UNCHECKED_CAST")
		private fun lookupTag(): Array<String> {
			val result = arrayOfNulls<String>(7)
			var count = 0
			var packed = ""
			var length = packed.length
			var chunk = 31
			var pos = -1
			var key = 72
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
				chunk = 26
				pos = -1
				key = 44
				secondPass = true
			}
			return result as Array<String>
		}
	}

	override fun invoke() {
		W7.i.b(strings[2])
		val itemList = ActionManager.getCatalog(manager).getItems()
		val session = ActionManager.getSessionFactory(manager).create(strings[3], if (hidden) TaskVisibility.HIDDEN else TaskVisibility.INFERIOR)
		val active = ActionManager.getSessionQueue(manager).acquire(session)
		// A null result means the session could not be acquired; the task returns without touching
		// any entry and shows an error only when not hidden.
		if (active == null) {
			W7.i.d(strings[0])
			if (!hidden) {
				ActionManager.getNotifier(manager).showError(strings[6])
			}
			return
		}
		try {
			for (entry in itemList.getInstalled()) {
				// Returning here still runs the outer finally, so the resolver is released and the
				// session finished.
				if (active.isCancelled()) {
					return
				}
				if (!entry.isLocked()) {
					// Example: hidden, two kept versions in settings and builds [a, b, c] with c
					// current and b previous gives kept [c, b]; when not hidden only the current
					// build is kept, and any count other than 2 keeps just the current one.
					val keptCount = if (hidden) ActionManager.getSettings(manager).getCurrent().getKeptVersions() else 1
					val versions = entry.getVersions()
					if (versions.size > keptCount) {
						// The current build is always kept; with two kept builds the previous one stays as well
						val kept = mutableListOf(entry.getCurrent().getVersion())
						if (keptCount == 2) {
							val previous = entry.getPrevious()
							if (previous != null) {
								kept.add(previous.getVersion())
							}
						}
						val child = ActionManager.getSessionQueue(manager).start(entry.getCurrent(), strings[4], if (hidden) TaskVisibility.HIDDEN else TaskVisibility.INFERIOR)
						if (child == null) {
							W7.i.b(strings[1] + entry.getCurrent() + strings[5])
							continue
						}
						active.getCancelListeners().add(CancelPropagator(child))
						try {
							// Failures are caught so the loop moves on to the next entry; the
							// finally releases the resolver and finishes the child either way.
							ActionManager.removeVersions(manager, versions, kept, active)
						}
						catch (e: Throwable) {
							if (!hidden) {
								ActionManager.getNotifier(manager).showError(e.message ?: e.toString())
							}
						}
						finally {
							ActionManager.getResolver(manager).release()
							child.finish()
						}
					}
				}
			}
		}
		finally {
			ActionManager.getResolver(manager).release()
			session.finish()
		}
	}

	private val manager: ActionManager = manager
	private val hidden: Boolean = hidden
}
