/*
 * A two-argument action that installs the product described by the source object into the
 * destination and reports progress through the manager. It finds the catalog entry for the source,
 * resolves its location and selects a product. Unless a required acceptance is missing, it
 * prepares the program, builds a Platform2 from nested fields of the source and calls install with
 * the current install options. A missing entry, a failed resolve or a missing selection each end
 * with an error shown by the notifier. The events around the install carry the session id, product
 * id and version.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

private class PluginInstallAction(manager: ActionManager, source: fR, destination: fR) : Lambda<Unit>(2), Function2<ItemList, ActionSession, Unit> {
	companion object {
		private val strings: Array<String> = lookupTag()

		private fun toKeyedChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x6c).toChar()
			}
			return chars
		}

		private fun decodeChars(key: Int, chars: CharArray): String {
			val size = chars.size
			var j = 0
			while (j < size) {
				val mask = when (j % 7) {
					0 -> 99
					1 -> 79
					2 -> 5
					3 -> 57
					4 -> 116
					5 -> 87
					else -> 108
				}
				chars[j] = (chars[j].code xor (key xor mask)).toChar()
				j++
			}
			return String(chars).intern()
		}

		// Decodes the packed table in two passes, each with its own key
		@Suppress("UNCHECKED_CAST")
		private fun lookupTag(): Array<String> {
			val result = arrayOfNulls<String>(18)
			var count = 0
			var packed = ""
			var length = packed.length
			var chunk = 6
			var pos = -1
			var key = 50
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
				chunk = 8
				pos = -1
				key = 94
				secondPass = true
			}
			return result as Array<String>
		}
	}

	override fun invoke(items: ItemList, session: ActionSession) {
		val entry = items.findEntry(source)
		if (entry == null) {
			ActionManager.getNotifier(manager).showError(strings[5])
			return
		}
		val resolved = try {
			ActionManager.getResolver(manager).resolve(entry.getLocation())
		} catch (e: Throwable) {
			ActionManager.getNotifier(manager).showError(e.message ?: strings[9])
			return
		}
		val selection = entry.select(resolved, destination)
		if (selection == null) {
			ActionManager.getNotifier(manager).showError(strings[1])
			return
		}
		val properties = selection.getProduct().getProperties()
		// If the product's flag property reads as true, with false as the fallback argument, and
		// the current settings have not accepted the value of the other property, the source is
		// dispatched with ConfigBuilder.objectOf() and nothing is installed.
		if (ConfigBuilder.asBoolean(properties.a(strings[13]), false) && !ActionManager.getSettings(manager).getCurrent().isAccepted(ConfigBuilder.asString(properties.a(strings[12])))) {
			ActionManager.getDispatcher(manager).dispatch(ResourcePair(source, ConfigBuilder.objectOf()))
			return
		}
		ActionManager.getEvents(manager).report(strings[15], session.getId(), selection.getProduct().getId(), selection.getProduct().getVersion())
		try {
			val programService = ActionManager.prepareProgram(manager, selection, session)
			// The platform data is taken three levels deep in the source, each level read through
			// ConfigBuilder.asObjectOrEmpty.
			val platform = Platform2(ConfigBuilder.asObjectOrEmpty(ConfigBuilder.asObjectOrEmpty(ConfigBuilder.asObjectOrEmpty(source.a(strings[11])).a(strings[7])).a(strings[4])))
			manager.install(programService, platform, ActionManager.getSettings(manager).getCurrent().getInstallOptions())
			ActionManager.getEvents(manager).report(strings[16], session.getId(), selection.getProduct().getId(), selection.getProduct().getVersion(), strings[3])
		}
		catch (e: Throwable) {
			val message = e.message ?: strings[6]
			W7.i.d(e, message)
			// A cancelled session records a different outcome string and shows no error. The
			// return in the other branch still runs the finally, so every path that reaches the
			// try releases the resolver and finishes the session.
			if (!session.isCancelled()) {
				ActionManager.getEvents(manager).report(strings[8], session.getId(), selection.getProduct().getId(), selection.getProduct().getVersion(), strings[0])
				ActionManager.getNotifier(manager).showError(message)
				return
			}
			ActionManager.getEvents(manager).report(strings[8], session.getId(), selection.getProduct().getId(), selection.getProduct().getVersion(), strings[2])
		}
		finally {
			ActionManager.getResolver(manager).release()
			session.finish()
		}
	}

	private val manager: ActionManager = manager
	private val source: fR = source
	private val destination: fR = destination
}
