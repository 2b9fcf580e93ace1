/*
 * Opens a session for one target. It looks the target up in the client's app state, resolves an
 * install target with the flag set to false, then registers a task session keyed by the item's
 * current value and the caller's resolver session. Each failed step reports an error through the
 * client's error reporter and stops. Once a session exists, the work goes to the client's
 * delegateAction together with the item's primary name. Afterward the installer is released and
 * the session disposed.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W8

internal class OpenSessionAction(private val client: ClientModule, private val target: fR) : (EntryCollection, TaskHandle) -> Unit {
    override fun invoke(selectedItems: EntryCollection, resolverSession: TaskHandle) {
        val item = ClientModule.appStateOf(client).lookup.findByConfig(target)
        if (item == null) {
            ClientModule.errorReporterOf(client).reportError(OpenSessionAction.strings[4])
            return
        }

        W8.i.b(OpenSessionAction.strings[6] + item.getCurrent().describe())

        // This shadows the constructor's target, so from here on target means the resolved install
        // target, not the fR key.
        val target = item.resolveTarget(false, ClientModule.installerOf(client))
        if (target == null) {
            ClientModule.errorReporterOf(client).reportError(OpenSessionAction.strings[1])
            return
        }

        val installSession = ClientModule.resolverOf(client).registerFor(item.getCurrent(), resolverSession)

        when {
            // No session means registration failed. The message is built from the release's
            // display name and a label, then both logged and reported.
            installSession == null -> {
                val name = target.getRelease().getDisplayName()
                val message = OpenSessionAction.strings[5] + name + OpenSessionAction.strings[3] + ResourceStrings.getLabel()

                W8.i.d(message)
                ClientModule.errorReporterOf(client).reportError(message)
            }

            else -> {
                W8.i.a(OpenSessionAction.strings[0] + (target))
                // The finally block releases the installer and disposes the session even if
                // delegateAction throws, so neither stays held.
                try {
                    ClientModule.delegateAction(client, target, installSession, item.getPrimaryInfo().getName())
                } finally {
                    ClientModule.installerOf(client).release()
                    installSession.dispose()
                }
            }
        }
    }

    companion object {
        /**
         * Built once, when the companion initializes, by joining the tokens of two decode passes;
         * the indices run across both lists in order.
         */
        private val strings: Array<String> = ("".decrypt(13, 119) + "".decrypt(19, 44)).toTypedArray()

        // Splits the encoded data into length-prefixed chunks and decodes each one.
        private fun String.decrypt(firstLength: Int, key: Int): List<String> {
            val tokens = mutableListOf<String>()

            var pos = 0
            var len = firstLength

            while (true) {
                tokens += substring(pos, pos + len).toCharKey().decrypt(key)
                pos += len
                if (pos >= length) break
                len = this[pos++].code
            }

            return tokens
        }

        private fun String.toCharKey(): CharArray {
            val chars = toCharArray()

            if (chars.size < 2) chars[0] = (chars[0].code xor 0x76).toChar()

            return chars
        }

        private fun CharArray.decrypt(k: Int): String {
            for (index in this.indices) {
                this[index] = (this[index].code xor (k xor when (index % 7) {
                    0 -> 8
                    1 -> 41
                    2 -> 127
                    3 -> 118
                    4 -> 76
                    5 -> 12
                    else -> 118
                })).toChar()
            }

            return String(this).intern()
        }
    }
}
