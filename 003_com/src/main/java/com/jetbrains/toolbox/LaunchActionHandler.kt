/*
 * Updates one tracked tool for an action session. It finds the state for the request, takes its
 * pending entry, checks the install path, opens a package session, installs, runs a follow-up step
 * and records the result. Each failure shows an error and returns; failures after the session
 * opens also send analytics events. Once the session is open, a finally block releases the
 * installer and removes the session on every exit. On success, listeners get the new and old
 * results and the channel record is updated.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.rX
import org.tinylog.a.W7

internal class LaunchActionHandler(
    private val manager: ActionManager,
    private val request: fR
) : (ItemList, ActionSession) -> Unit {

    override fun invoke(configLines: ItemList, actionSession: ActionSession) {
        launchSession(configLines, actionSession)
    }

    fun launchSession(configLines: ItemList, session: ActionSession) {
        // Read once here; it is only consulted when the install throws on a session that was not
        // cancelled.
        val buffer = AnalysisResult.getBuffer()
        // With no tracked state for the request, the run ends with an error before anything is
        // logged.
        val tracker = manager.stateRepository.state().find(request)
        if (tracker == null) {
            manager.errorReporter.showError(strings[5])
            return
        }
        W7.i.b(strings[25] + tracker.current.getTitle())
        // A null pending entry means there is nothing to install, so the run stops with an error.
        val descriptor = tracker.pendingEntry()
        if (descriptor == null) {
            manager.errorReporter.showError(strings[21])
            return
        }
        val current = tracker.current
        val localizedName = descriptor.version.presentableName
        val currentName = tracker.currentInfo.presentableName
        try {
            // The path check runs before any session opens, so a failure needs no cleanup; it is
            // logged, shown and reported with its own event.
            FileRemover.sanitizer.check(current.getInstallPath(), true)
        } catch (cause: Throwable) {
            W7.i.c(strings[19] + current + " " + cause.message + strings[24])
            manager.errorReporter.showError(strings[10] + currentName + " " + cause.message)
            manager.analytics.sendToolActionSimple(strings[6], session.origin(), tracker.toolId(), current.getInstallationId(), descriptor.version.buildNumber)
            return
        }
        // A null finalizer means no session opened; this return sits outside the try, so the
        // finally block does not run.
        val finalizer = manager.packageManager.openSession(current, session)
        if (finalizer == null) {
            W7.i.d(strings[12] + currentName + strings[13] + localizedName + " " + Timestamp.now())
            manager.errorReporter.showError(strings[1] + currentName + strings[0] + localizedName + strings[15] + Timestamp.now())
            return
        }
        W7.i.a(strings[4] + descriptor)
        // This event is sent only after both checks pass, just before installing.
        manager.analytics.sendToolActionSimple(strings[16], session.origin(), tracker.toolId(), current.getInstallationId(), descriptor.version.buildNumber)
        val installer = manager.installer
        try {
            val installResult: rX = try {
                // A throw here is handled inline and returns from the whole run, passing through
                // the finally block.
                installer.install(descriptor, finalizer, manager.extensionHandlers)
            } catch (error: Throwable) {
                if (!finalizer.isCancelled()) {
                    W7.i.d(error.message ?: error.toString())
                    manager.analytics.sendToolActionSimple(strings[17], session.origin(), tracker.toolId(), current.getInstallationId(), descriptor.version.buildNumber, strings[8])
                    manager.errorReporter.showError(error.message ?: error.toString())
                    // A non-null buffer skips the second event, which is otherwise sent both for a
                    // cancelled session and when the buffer is null.
                    if (buffer != null) return
                }
                manager.analytics.sendToolActionSimple(strings[20], session.origin(), tracker.toolId(), current.getInstallationId(), descriptor.version.buildNumber, strings[7])
                return
            }
            // The result's c() is cast to AnalysisResult, which becomes the new state passed to
            // the install records and listeners.
            val updated = installResult.c() as AnalysisResult
            W7.i.a(strings[22] + descriptor + strings[2])
            manager.errorReporter.showInfo("${descriptor.version.presentableName}${strings[11]}")
            try {
                // The follow-up step runs after the success message. If it fails, recording and
                // notification are skipped, but the finally block still runs.
                manager.runInstallStep(current, finalizer)
            } catch (failure: Throwable) {
                W7.i.c(strings[22] + current + strings[3] + failure.message)
                manager.errorReporter.showError("${strings[23]}${failure.message}")
                manager.analytics.sendToolActionSimple(strings[20], session.origin(), tracker.toolId(), current.getInstallationId(), descriptor.version.buildNumber, strings[8])
                return
            }
            // Recording happens only after both the install and the follow-up step succeed, with
            // the flag false.
            manager.installRecords.record(current, updated, false)
            manager.analytics.sendToolActionSimple(strings[20], session.origin(), tracker.toolId(), current.getInstallationId(), descriptor.version.buildNumber, strings[9])
            // Listeners receive the new result first and the current one second.
            manager.notifyListeners(ApplyPairLambda(updated, current))
            manager.updateChannelRecord(tracker, current.getKey())
        } finally {
            // Runs on every exit after the session opened, including the returns inside the catch
            // blocks.
            manager.installer.release()
            finalizer.remove()
        }
    }

    companion object {
        private val strings: Array<String> = decodeAll()

        // Decodes the obfuscated string table.
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(26)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var pos = -1
            var key = 118
            // Two packed strings fill the 26 entries. The first uses key 118 and an initial chunk
            // of 4; the second uses key 37 and an initial chunk of 22.
            var lastPart = false
            while (true) {
                pos++
                result[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                data = ""
                length = data.length
                chunk = 22
                pos = -1
                key = 37
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a one-character piece gets the extra XOR with 0x3a.
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 indices and is XORed with the key; for key 118 at index
                // 0, the character is XORed with 118 xor 37 = 83.
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 27
                    2 -> 60
                    3 -> 39
                    4 -> 4
                    5 -> 74
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
