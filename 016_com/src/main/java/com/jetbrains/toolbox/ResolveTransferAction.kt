/*
 * Handles one target in the same order as OpenSessionAction: look the item up, resolve an install
 * target, register a task session. It differs in two ways: it passes true to resolveTarget, and it
 * hands the result to the client's delegateInstall with installIfReady set to false rather than
 * calling delegateAction. A missing item, an unresolved target or a failed registration each log
 * or report an error and stop.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W8

internal class ResolveTransferAction(private val client: ClientModule, private val target: fR) : (EntryCollection, TaskHandle) -> Unit {
    override fun invoke(selectedItems: EntryCollection, resolverSession: TaskHandle) {
        val item = ClientModule.appStateOf(client).lookup.findByConfig(target)
        if (item == null) {
            ClientModule.errorReporterOf(client).reportError(ResolveTransferAction.strings[6])
            return
        }

        W8.i.b(ResolveTransferAction.strings[4] + item.getCurrent().describe())

        // Passes true here, where OpenSessionAction passes false for the same call.
        val target = item.resolveTarget(true, ClientModule.installerOf(client))
        if (target == null) {
            ClientModule.errorReporterOf(client).reportError(ResolveTransferAction.strings[5])
            return
        }

        // The session is keyed by the item's current value and the caller's resolver session; null
        // means registration failed.
        val installSession = ClientModule.resolverOf(client).registerFor(item.getCurrent(), resolverSession)

        when {
            // The display name and label are combined into one message, which is logged at the d
            // level and reported.
            installSession == null -> {
                val name = target.getRelease().getDisplayName()
                val message = ResolveTransferAction.strings[0] + name + ResolveTransferAction.strings[3] + ResourceStrings.getLabel()

                W8.i.d(message)
                ClientModule.errorReporterOf(client).reportError(message)
            }

            else -> ClientModule.delegateInstall(client, item, target, installSession, installIfReady = false)
        }
    }

    companion object {
        /**
         * Decoded once, at companion initialization, from two passes whose token lists are joined
         * in order.
         */
        private val strings: Array<String> = ("".decrypt(17, 76) + "".decrypt(25, 111)).toTypedArray()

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

            // A single-character chunk gets an extra XOR with 0xe before the main pass.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xe).toChar()

            return chars
        }

        private fun CharArray.decrypt(k: Int): String {
            for (index in this.indices) {
                this[index] = (this[index].code xor (k xor when (index % 7) {
                    0 -> 30
                    1 -> 111
                    2 -> 71
                    3 -> 80
                    4 -> 77
                    5 -> 27
                    else -> 14
                })).toChar()
            }

            return String(this).intern()
        }
    }
}
