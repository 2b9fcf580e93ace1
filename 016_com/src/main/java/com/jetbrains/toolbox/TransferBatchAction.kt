/*
 * Runs the action for every local entry in a selection under one batch session. It resets and
 * registers the resolver session, then handles each entry in turn. For each one it resolves an
 * install target, creates an indeterminate child session keyed by the entry's current value, and
 * hooks that child to start from the batch session's started event. Entries that are not ready go
 * to delegateInstall, and ready ones go to delegateAction. After each entry the installer is
 * released, a unit is published to the pending flow and the child session is disposed.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

internal class TransferBatchAction(private val client: ClientModule) : (EntryCollection, TaskHandle) -> Unit {
    override fun invoke(selectedItems: EntryCollection, resolverSession: TaskHandle) {
        resolverSession.reset()

        val installSession = ClientModule.resolverOf(client).register(resolverSession)
        if (installSession == null) {
            W8.i.d(TransferBatchAction.strings[4])
            ClientModule.errorReporterOf(client).reportError(TransferBatchAction.strings[1])
            return
        }
        try {
            for (item in selectedItems.getLocalEntries()) {
                // The loop ends early, skipping the remaining entries, as soon as the batch
                // session reports isRunning; the outer finally still runs.
                if (installSession.isRunning) return

                // Entries without a resolvable target are skipped without any error report.
                val target = item.resolveTarget(false, ClientModule.installerOf(client)) ?: continue
                val actionSession = ClientModule.resolverOf(client)
                    .createAndRegister(
                        parentId = item.getCurrent(),
                        message = TransferBatchAction.strings[2],
                        mode = ProgressMode.INDETERMINATE
                    )

                // A child session that fails to register is logged and its entry skipped, while
                // the batch continues.
                if (actionSession == null) {
                    W8.i.b(TransferBatchAction.strings[6] + item.getCurrent() + TransferBatchAction.strings[3])
                    continue
                }

                // Adds a ResumeOnComplete to started, so this child session's start is tied to the
                // batch session's event.
                installSession.started += ResumeOnComplete(actionSession)

                try {
                    when {
                        !item.isReady() -> ClientModule.delegateInstall(client, item, target, actionSession, false, true)
                        else -> ClientModule.delegateAction(client, target, actionSession, item.getPrimaryInfo().getName(), true)
                    }
                } finally {
                    // Runs even if delegation throws, so each entry's session is disposed and the
                    // pending flow is notified once per handled entry.
                    ClientModule.installerOf(client).release()
                    ClientModule.pendingFlowOf(client).publishUnit()
                    actionSession.dispose()
                }
            }
        } finally {
            // Runs on every exit, including the early return, so the installer is released once
            // more after the per-entry releases.
            ClientModule.installerOf(client).release()
        }
    }

    companion object {
        private val strings: Array<String> = ("".decrypt(8, 103) + "".decrypt(5, 37)).toTypedArray()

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

            if (chars.size < 2) chars[0] = (chars[0].code xor 0x4e).toChar()

            return chars
        }

        private fun CharArray.decrypt(k: Int): String {
            for (index in this.indices) {
                this[index] = (this[index].code xor (k xor when (index % 7) {
                    0 -> 68
                    1 -> 111
                    2 -> 67
                    3 -> 99
                    4 -> 20
                    5 -> 83
                    else -> 78
                })).toChar()
            }

            return String(this).intern()
        }
    }
}
