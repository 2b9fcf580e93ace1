/*
 * Runs one update of a tool. It finds the remote entry for source in the given EntryCollection and
 * resolves its latest version through the module's installer. It then picks the update toward
 * target, checks a metadata gate, installs, and moves the module to the new build. Each check
 * before install reports an error or posts state and returns early. Once install starts, start and
 * outcome events go to the event logger keyed by the handle's numeric id, and the finally block
 * runs installer cleanup and disposes the handle. Texts and keys come from an 18-slot static
 * table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W8

class TaskExecutor(private val module: ClientModule, private val source: fR, private val target: fR) : (EntryCollection, TaskHandle) -> Unit {
    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(18)
            // The second unpack starts at the slot the first returned, so both packed constants
            // fill one array back to back.
            val next = unpack("", 27, 23, result, 0)
            unpack("", 8, 122, result, next)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Splits length-prefixed chunks out of a packed constant and decodes each one
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var next = start
            var chunkLength = firstLength
            var pos = 0
            while (true) {
                into[next++] = decode(key, scramble(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return next
                chunkLength = packed[pos].code
                pos++
            }
        }

        // Prepares a packed constant for decoding
        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        // Decodes a packed constant with this class's key table
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 39
                    2 -> 113
                    3 -> 41
                    4 -> 3
                    5 -> 85
                    else -> 102
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(entries: EntryCollection, handle: TaskHandle) {
        execute(entries, handle)
    }

    fun execute(entries: EntryCollection, handle: TaskHandle) {
        val flags = InstalledApp.getStrings()
        // A null here means source has no matching entry; the error is shown and the handle is
        // left to the caller.
        val remoteEntry = entries.findRemoteEntry(source)
        if (remoteEntry == null) {
            ClientModule.errorReporterOf(module).showError(strings[11])
            return
        }
        val resolved = try {
            ClientModule.installerOf(module).installFromPath(remoteEntry.getLatestVersion())
        } catch (e: Throwable) {
            // Any Throwable from resolving becomes a shown error; a null message falls back to a
            // table string.
            ClientModule.errorReporterOf(module).showError(e.message ?: strings[1])
            return
        }
        val update = remoteEntry.findUpdate(resolved, target)
        if (update == null) {
            ClientModule.errorReporterOf(module).showError(strings[0])
            return
        }
        val metadata = update.getRelease().getMetadata()
        // The gate holds when the metadata flag (default false) is true and the settings have not
        // accepted the string taken from metadata. It then posts ModelPair(source, objectOf()) to
        // the state flow instead of installing.
        if (getBoolean(metadata.a(strings[12]), false) && !ClientModule.uiQueueOf(module).getSettings().isAccepted(
                metadata.a(strings[4]).getString()
            )
        ) {
            ClientModule.stateFlowOf(module).post(ModelPair(source, objectOf()))
            return
        }
        val logger = ClientModule.eventLoggerOf(module)
        // The start event is logged before performInstall, with the release version and build.
        logger.sendKeyedAction(strings[14], handle.getNumericId(), update.getRelease().getVersion(), update.getRelease().getBuild())
        try {
            val installedApp = module.performInstall(update, handle)
            // The build number comes from a three-level key path in source, each level passed
            // through asObjectOrNew before the next lookup.
            val buildNumber = BuildNumber(
                asObjectOrNew(asObjectOrNew(asObjectOrNew(source.a(strings[7])).a(strings[15])).a(strings[6]))
            )
            module.updateTo(installedApp, buildNumber, ClientModule.uiQueueOf(module).getSettings().getUpdateOptions())
            ClientModule.eventLoggerOf(module).sendKeyedAction(
                strings[16],
                handle.getNumericId(),
                update.getRelease().getVersion(),
                update.getRelease().getBuild(),
                strings[2]
            )
        } catch (e: Throwable) {
            val message = e.message ?: strings[9]
            W8.i.d(e, message)
            // If the handle is no longer running, a failure event tagged with strings[17] is sent
            // and the error shown. The method returns there only when flags is null; otherwise it
            // falls through to the second event. A still-running handle sends only the strings[8]
            // event.
            if (!handle.isRunning()) {
                val eventLogger = ClientModule.eventLoggerOf(module)
                eventLogger.sendKeyedAction(
                    strings[3],
                    handle.getNumericId(),
                    update.getRelease().getVersion(),
                    update.getRelease().getBuild(),
                    strings[17]
                )
                ClientModule.errorReporterOf(module).showError(message)
                if (flags == null) return
            }
            val eventLogger = ClientModule.eventLoggerOf(module)
            eventLogger.sendKeyedAction(
                strings[3],
                handle.getNumericId(),
                update.getRelease().getVersion(),
                update.getRelease().getBuild(),
                strings[8]
            )
        } finally {
            // Cleanup precedes dispose and runs on success, on failure and on the early return
            // inside catch.
            ClientModule.installerOf(module).cleanup()
            handle.dispose()
        }
    }
}
