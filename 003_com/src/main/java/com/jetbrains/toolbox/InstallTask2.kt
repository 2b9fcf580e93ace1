/*
 * Runs one install step for app under session and then records the outcome. On any Throwable, run
 * passes a message to W7.i.c, reports the error text, tracks strings[4] and returns. On success,
 * the install record moves from app to other, listeners get a DeploymentStarter, the channel
 * record is updated from app's settings, and strings[2] is tracked. On every path,
 * installer.finish and session.remove run last.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class InstallTask2(
    private val actionManager: ActionManager,
    val app: InstalledApp,
    val session: ActionSession,
    val item: ItemDescriptor,
    val other: InstalledApp
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke(): Unit {
        run()
        return Unit
    }

    fun run() {
        try {
            try {
                actionManager.runInstallStep(app, session)
                // This call sits inside the inner try, so if it throws, the failure branch runs
                // instead of the success bookkeeping.
                W7.i.a(
                    StringBuilder().append(strings[3]).append(app).append(strings[0]).toString()
                )
            } catch (err: Throwable) {
                val item = this.item
                W7.i.c(
                    StringBuilder().append(strings[5]).append(this.app).append(strings[6])
                        .append(err.message).toString()
                )
                actionManager.errorReporter.report(StringBuilder().append(strings[1]).append(err.message).toString())
                // Both analytics calls pass the item identifier, app's branch and other's branch.
                // Only the last string differs between failure and success.
                actionManager.analytics.track(
                    item.getIdentifier(),
                    this.app.getBranch(),
                    this.other.getBranch(),
                    strings[4]
                )
                return
            }
            actionManager.installRecords.moveItem(this.app, this.other)
            // DeploymentStarter keeps this task and, when applied, calls onUpdate with other and
            // app.
            actionManager.notifyListeners(DeploymentStarter(this))
            val item = this.item
            actionManager.updateChannelRecord(item, this.app.getSettings())
            actionManager.analytics.track(
                item.getIdentifier(),
                this.app.getBranch(),
                this.other.getBranch(),
                strings[2]
            )
        } finally {
            // This runs after success, after the early return on failure, and when a success-path
            // call throws, so the installer and session are released on every exit from run.
            actionManager.installer.finish()
            this.session.remove()
        }
    }

    companion object {
        private val strings: Array<String>

        // Fills the string table from two masked sources, each decoded with its own key.
        init {
            val decoded = arrayOfNulls<String>(7)
            var index = 0
            var source = ""
            var length = source.length
            var chunk = 37
            var position = -1
            var key = 91
            var secondPass = false
            while (true) {
                position++
                decoded[index++] = decode(key, toMaskedChars(source.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = source[position].code
                    continue
                }
                if (secondPass) {
                    break
                }
                source = ""
                length = source.length
                chunk = 12
                position = -1
                key = 87
                secondPass = true
            }
            strings = decoded as Array<String>
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        // Reverses the position-dependent xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 84
                    2 -> 69
                    3 -> 79
                    4 -> 104
                    5 -> 91
                    else -> 51
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
