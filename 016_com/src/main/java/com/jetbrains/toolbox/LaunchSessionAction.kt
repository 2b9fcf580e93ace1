/*
 * Runs one install session for the registry item matching the request. It checks the current
 * install path, resolves a handle for the task, installs the fallback target, then prepares,
 * records history and passes the pair to every installer. Each failing stage shows an error
 * through the client's reporter and returns early, and most of them also send a tagged event
 * carrying the task id, locator, installed id and target id. The companion's string table supplies
 * all messages and tags and is built once, when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W8

class LaunchSessionAction(
    private val client: ClientModule,
    private val request: fR,
) : (EntryCollection, TaskHandle) -> Unit {


    override fun invoke(entries: EntryCollection, task: TaskHandle) {
        launchSession(entries, task)
    }

    fun launchSession(entries: EntryCollection, task: TaskHandle) {
        // Read once, this value only decides whether a non-cancelled install failure returns at
        // once or still sends the closing tag event.
        val flags: Array<String>? = InstalledApp.getStrings()
        val table = strings

        // A missing registry entry ends the session before anything is logged, sent or installed.
        val selectedState = appStateOf(client).getRegistry().findItem(request)
        if (selectedState == null) {
            errorReporterOf(client).showError(table[19])
            return
        }

        val selected = selectedState.getCurrent()
        W8.i.b(table[21] + selected.getDisplayName())

        // A null target stops the session with an error only; no event is sent for this case.
        val publicationTarget = selectedState.createFallbackTarget()
        if (publicationTarget == null) {
            errorReporterOf(client).showError(table[7])
            return
        }

        // The label and id here only feed log and error texts.
        val installed = selectedState.getCurrent()
        val targetId = publicationTarget.getInfo().getName()
        val targetLabel = selectedState.getPrimaryInfo().getName()

        try {
            // Any Throwable from the path check is logged and shown and sends the table[9] event,
            // then returns before resolving, so there is nothing to release.
            ApplicationInstaller.pathGuard.verify(installed.getInstallPath(), true)
        } catch (ex: Throwable) {
            W8.i.c(table[8] + installed + " " + ex.message + table[15])
            errorReporterOf(client).showError(table[0] + targetLabel + " " + ex.message)
            eventLoggerOf(client).sendTaggedAction(table[9], task.getId(), selectedState.getLocator(), installed.getId(), publicationTarget.getInfo().getId())
            return
        }

        val resolved = resolverOf(client).resolve(installed, task)
        // A null handle is reported with install hints but sends no event, and the finally below
        // is not yet entered.
        if (resolved == null) {
            W8.i.d(table[14] + targetLabel + table[4] + targetId + " " + InstallHints.text())
            errorReporterOf(client).showError(table[22] + targetLabel + table[12] + targetId + table[24] + InstallHints.text())
            return
        }

        W8.i.a(table[2] + publicationTarget)

        // The start event goes out only after the path check and resolve succeed.
        eventLoggerOf(client).sendTaggedAction(table[11], task.getId(), selectedState.getLocator(), installed.getId(), publicationTarget.getInfo().getId())

        // Every exit from here on, including the returns inside the catch blocks, runs cleanup and
        // then release.
        try {
            val installResult = try {
                installerOf(client).install(publicationTarget, resolved, installHooksOf(client))
            } catch (ex: Throwable) {
                // A cancelled handle skips the error and goes straight to the table[5] event with
                // table[20]. Otherwise it sends table[6] with table[1] and shows the error; with
                // null flags it returns there, and with flags set it also sends the table[5]
                // event.
                if (!resolved.isCancelled()) {
                    W8.i.d(ex.message ?: ex.toString())
                    eventLoggerOf(client).sendTaggedAction(table[6], task.getId(), selectedState.getLocator(), installed.getId(), publicationTarget.getInfo().getId(), table[1])
                    errorReporterOf(client).showError(ex.message ?: ex.toString())
                    if (flags == null) return
                }
                eventLoggerOf(client).sendTaggedAction(table[5], task.getId(), selectedState.getLocator(), installed.getId(), publicationTarget.getInfo().getId(), table[20])
                return
            }
            // If c() yields another type, the cast throws; that is not caught here, but the
            // finally still runs.
            val acquired = installResult.c() as InstalledApp

            W8.i.a(table[25] + publicationTarget + table[13])
            errorReporterOf(client).showMessage(publicationTarget.getInfo().getName() + table[3])

            try {
                // A prepare failure after a successful install is reported as table[5] with
                // table[1], so history is not recorded and installers are not notified.
                delegatePrepare(client, installed, resolved)
            } catch (ex: Throwable) {
                W8.i.c(table[25] + installed + table[18] + ex.message)
                errorReporterOf(client).showError(table[10] + ex.message)
                eventLoggerOf(client).sendTaggedAction(table[5], task.getId(), selectedState.getLocator(), installed.getId(), publicationTarget.getInfo().getId(), table[1])
                return
            }

            // After preparing succeeds, the order is: record history, send the closing event, hand
            // the pair to each installer, then apply remote config from the manifest.
            historyStoreOf(client).record(installed, acquired, false)
            eventLoggerOf(client).sendTaggedAction(table[5], task.getId(), selectedState.getLocator(), installed.getId(), publicationTarget.getInfo().getId(), table[16])
            // The new app goes first, so onMigrate receives (acquired, installed).
            delegateForEach(client, ForwardPairAction(acquired, installed))
            delegateRemoteConfig(client, selectedState, installed.getManifest())
        } finally {
            installerOf(client).cleanup()
            resolved.release()
        }
    }

    companion object {
        // Decodes the packed string table.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(26)
            val next = unpack("", 33, 90, decoded, 0)
            unpack("", 2, 44, decoded, next)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /**
         * The first segment has the given length, and the char after each segment gives the next
         * length. For example, with firstLength 3 and "abc", a char of code 2, then "de", the
         * segments are "abc" and "de", and the call returns start + 2.
         */
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into[count++] = decode(key, toMaskedChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
            }
        }

        private fun toMaskedChars(text: String): CharArray {
            // Only segments shorter than two chars get this extra XOR with 1.
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with key xor salt, where the salt repeats every 7 positions; with
            // key 90 at index 0 the mask is 90 xor 16 = 74. Interning makes equal results share
            // one instance.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 16
                    1 -> 37
                    2 -> 113
                    3 -> 104
                    4 -> 76
                    5 -> 96
                    else -> 1
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
