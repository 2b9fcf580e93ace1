/*
 * Runs one product update for a request once its transfer data is ready. It looks up the product
 * state, checks that an update exists and that the install directory can be written. It then
 * prepares a transfer, installs the update, applies the transfer and records the result. Failure
 * stages show an error and return; most also log and report a statistics event. Messages and event
 * names come from a 26-entry table, decoded once by the companion from two sources with keys 75
 * and 38.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

internal class InstallTask(private val manager : UpdateManager, private val request: fR) : Function2<EntryBundle, TransferTask, Unit> {
    companion object {
        private var strings: Array<String> = emptyArray()

        // Unpacks the length-prefixed string table, first part with key 75, second part with key 38
        init {
            val ss = Array(26) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = '\u0002'
            var i1 = -1
            var key = 75
            var lastPart = false
            // Two-pass length-prefixed unpacking. The first source starts with a length of 2 and
            // the second with the code of '!'. Each later length is read from the char just before
            // its entry.
            while (true) {
                i1++
                ss[i++] = decodeChars(key, toXorChars(s.substring(i1, i1 + c.code)))
                i1 += c.code
                if (i1 < length) {
                    c = s[i1]
                    continue
                }
                if (lastPart) break
                s = ""
                length = "".length
                c = '!'
                i1 = -1
                key = 38
                lastPart = true
            }
            strings = ss
        }

        private fun toXorChars(s: String) : CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x64).toChar()
            }
            return cs
        }

        private fun decodeChars(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (true) {
                if (length <= i2) {
                    return String(cs).intern()
                }
                val c = cs[i2]
                when (i2 % 7) {
                    0 -> {
                        cs[i2] = ((i xor 119) xor c.code).toChar()
                    }
                    1 -> {
                        cs[i2] = ((i xor 127) xor c.code).toChar()
                    }
                    2 -> {
                        cs[i2] = ((i xor 63) xor c.code).toChar()
                    }
                    3 -> {
                        cs[i2] = ((i xor 40) xor c.code).toChar()
                    }
                    4 -> {
                        cs[i2] = ((i xor 113) xor c.code).toChar()
                    }
                    5 -> {
                        cs[i2] = ((i xor 104) xor c.code).toChar()
                    }
                    else -> {
                        cs[i2] = ((i xor 100) xor c.code).toChar()
                    }
                }
                i2++
            }
        }
    }

    override fun invoke(entry: EntryBundle, task: TransferTask) {
        val d = strings
        val states: IntArray? = Installation.getState()
        val state = manager.stateProvider.get().find(request)
        // Without a state for this request there is nothing to update. The user sees an error and
        // no transfer is created.
        if (state == null) {
            manager.notifier.showError(d[21])
            return
        }
        W7.i.b("${d[13]}${state.current.version}")
        val update = state.update
        if (update == null) {
            manager.notifier.showError(d[18])
            return
        }
        val installation = state.current
        val updateName = update.getChannel().name
        val productName = state.product.name
        try {
            // Checked before any transfer is prepared, so nothing has to be stopped when it fails.
            PathAccess.ensureWritable(installation.installDir, true)
        } catch (e: Throwable) {
            W7.i.c("${d[4]}$installation ${e.message}${d[11]}")
            manager.notifier.showError("${d[24]}$productName ${e.message}")
            manager.statistics.report(d[6], task.trigger, state.kind, installation.toolId, update.getChannel().id)
            return
        }
        val transfer = manager.transfers.prepare(installation, task)
        // A null transfer means none could be prepared. The message includes the system
        // description, and no statistics event is sent here.
        if (transfer == null) {
            W7.i.d("${d[8]}$productName${d[15]}$updateName ${SystemInfo.describe()}")
            manager.notifier.showError("${d[17]}$productName${d[14]}$updateName${d[0]}${SystemInfo.describe()}")
            return
        }
        W7.i.a("${d[9]}$update")
        manager.statistics.report(d[7], task.trigger, state.kind, installation.toolId, update.getChannel().id)
        // Everything from here runs inside try/finally, so every return below still cleans up the
        // installer and stops the transfer.
        try {
            val result = try {
                manager.installer.install(update, transfer, manager.listener)
            } catch (e: Throwable) {
                // When the transfer was cancelled, no error is shown; only the closing event with
                // d[25] is reported.
                if (!transfer.isCancelled) {
                    W7.i.d(e.message ?: e.toString())
                    manager.statistics.report(d[5], task.trigger, state.kind, installation.toolId, update.getChannel().id, d[12])
                    manager.notifier.showError(e.message ?: e.toString())
                    if (states != null) return
                }
                manager.statistics.report(d[20], task.trigger, state.kind, installation.toolId, update.getChannel().id, d[25])
                return
            }
            // The installer's result holds the newly installed Installation, used below for
            // history and hooks. The variable installation still refers to the one being replaced.
            val installed = result.c() as Installation
            W7.i.a("${d[22]}$update${d[10]}")
            manager.notifier.showMessage("${update.getChannel().name}${d[2]}")
            try {
                // Applied only after the install succeeded. A failure here reports the same d[12]
                // outcome used for install errors.
                manager.applyTransfer(installation, transfer)
            } catch (e: Throwable) {
                W7.i.c("${d[22]}$installation${d[19]}${e.message}")
                manager.notifier.showError("${d[23]}${e.message}")
                manager.statistics.report(d[20], task.trigger, state.kind, installation.toolId, update.getChannel().id, d[12])
                return
            }
            // History gets the old installation first, then the new one.
            manager.history.record(installation, installed, false)
            manager.statistics.report(d[20], task.trigger, state.kind, installation.toolId, update.getChannel().id, d[16])
            // Hooks get the new installation first and the old one second, the reverse of the
            // history call.
            manager.forEachHook(ApplyStepAction(installed, installation))
            // Refresh uses the build number of the installation that was replaced.
            manager.refresh(state, installation.buildNumber)
        } finally {
            // Installer cleanup runs before the transfer is stopped, both on success and on every
            // return inside the try.
            manager.installer.cleanup()
            transfer.stop()
        }
    }
}
