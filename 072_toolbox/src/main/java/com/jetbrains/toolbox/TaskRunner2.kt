/*
 * Switches one extension from its current version to its fallback version, step by step through
 * the presenter's collaborators. It looks up the item, checks the current path, downloads,
 * installs the fallback, applies the install, registers the result, notifies handlers and records
 * the install. A failed step logs, notifies the user, reports an action and returns. Messages and
 * action names come from a 26-entry string table unpacked at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W9

internal class TaskRunner2(
    private val presenter: FeedPresenter,
    private val request: fR
) : (FeedSnapshot, Listener) -> Unit {

    override fun invoke(state: FeedSnapshot, listener: Listener) {
        val trc: Array<Token>? = AppContext.getSharedValues()
        val str = TaskRunner2.strings
        val appsSnapshot = this.presenter.appsSource.getSnapshot()
        val extensionItem = appsSnapshot.findItem(this.request)
        // A missing item or a missing fallback ends the run with an error notice before any
        // download or report.
        if (extensionItem == null) {
            this.presenter.notifier.notifyError(strings[25])
            return
        }
        W9.i.b(strings[23] + extensionItem.getCurrent().describe())
        val fallback = extensionItem.getFallback()
        if (fallback == null) {
            this.presenter.notifier.notifyError(strings[21])
            return
        }
        val current = extensionItem.getCurrent()
        val label = fallback.getVersion().getTitle()
        val title = extensionItem.getCurrentRelease().getTitle()
        try {
            // The path check runs before downloading. If it throws, the failure is reported with
            // both version labels, and nothing is downloaded or installed.
            CleanupTask.pathGuard.validate(current.getPath(), true)
        } catch (e: Throwable) {
            W9.i.c(
                strings[17] + current +
                32.toChar() + e.message + str[4]
            )
            this.presenter.notifier.notifyError(str[12] + title + 32.toChar() + e.message)
            this.presenter.actionReporter.reportAction(
                str[2],
                listener.getNumericId(),
                extensionItem.getAccountId(),
                current.getLabel(),
                fallback.getVersion().getLabel()
            )
            return
        }
        val currentCircular = this.presenter.downloader.download(current, listener)
        // A null download result leaves nothing to install. This return comes before the try, so
        // there is no handle to release.
        if (currentCircular == null) {
            W9.i.d(str[14] + title + str[20] + label + 32.toChar() + BuildInfo.getInfo())
            this.presenter.notifier.notifyError(str[18] + title + str[0] + label + str[13] + BuildInfo.getInfo())
            return
        }
        W9.i.a(str[24] + fallback)
        // The start action is reported only once the download handle exists, just before
        // installing.
        this.presenter.actionReporter.reportAction(
            str[6],
            listener.getNumericId(),
            extensionItem.getAccountId(),
            current.getLabel(),
            fallback.getVersion().getLabel()
        )
        try {
            val result: Pair<*, *>
            try {
                result = this.presenter.installer.install(fallback, currentCircular, this.presenter.progressTracker)
            } catch (e: Throwable) {
                // A cancelled download skips the error log and notice and goes straight to the
                // final report. A failure without cancellation reports an error action and
                // notifies the user, and it returns there only when the shared values array is
                // non-null.
                if (!currentCircular.isCancelled()) {
                    W9.i.d(e.message ?: e.toString())
                    this.presenter.actionReporter.reportAction(
                        str[7],
                        listener.getNumericId(),
                        extensionItem.getAccountId(),
                        current.getLabel(),
                        fallback.getVersion().getLabel(),
                        str[1]
                    )
                    this.presenter.notifier.notifyError(e.message ?: e.toString())
                    if (trc != null) return
                }
                this.presenter.actionReporter.reportAction(
                    str[15],
                    listener.getNumericId(),
                    extensionItem.getAccountId(),
                    current.getLabel(),
                    fallback.getVersion().getLabel(),
                    str[16]
                )
                return
            }
            // The second element of the install result is taken as the new AppContext. The cast is
            // direct, so any other type throws here, though the finally block still runs.
            val currentCircular2 = result.second as AppContext
            W9.i.a(str[10] + fallback + str[22])
            this.presenter.notifier.notifyInfo(fallback.getVersion().getTitle() + str[19])
            try {
                // This step uses the downloaded handle, not the install result. If it fails, the
                // final action is reported with the same trailing value as an install error, and
                // the method returns before registration.
                this.presenter.performAppInstall(current, currentCircular)
            } catch (e: Throwable) {
                W9.i.c(
                    str[10] + current + str[3] + e.message
                )
                this.presenter.notifier.notifyError(str[5] + e.message)
                this.presenter.actionReporter.reportAction(
                    str[15],
                    listener.getNumericId(),
                    extensionItem.getAccountId(),
                    current.getLabel(),
                    fallback.getVersion().getLabel(),
                    str[1]
                )
                return
            }
            this.presenter.appRegistry.register(current, currentCircular2, false)
            this.presenter.actionReporter.reportAction(
                str[15],
                listener.getNumericId(),
                extensionItem.getAccountId(),
                current.getLabel(),
                fallback.getVersion().getLabel(),
                str[8]
            )
            // Handlers receive the installed context first and the replaced current one second,
            // matching ResultApplier's onTransfer order.
            this.presenter.forEachHandler(ResultApplier(currentCircular2, current))
            this.presenter.recordInstall(extensionItem, current.data)
        } finally {
            // Runs on every exit from the try, including the early returns, and releases the
            // installer before the download handle is unregistered.
            this.presenter.installer.release()
            currentCircular.unregister()
        }
    }

    private companion object {
        val strings: Array<String>

        init {
            // Two packed tables; every entry is preceded by its length character.
            val table = Array(26) { "" }
            var index = 0
            var packed = ""
            var length = packed.length
            var segment = '\u0004'.code
            var pos = -1
            var seed = 75
            var lastTable = false
            // Two packed tables fill one array in order. The first uses seed 75 and starts with a
            // 4-character entry; the second uses seed 64 and starts with an 11-character entry.
            // Each later length is read from the character right after the previous entry, and
            // pos++ steps past it.
            while (true) {
                pos++
                table[index++] = decryptString(seed, toXorChars(packed.substring(pos, pos + segment)))
                pos += segment
                if (pos < length) {
                    segment = packed[pos].code
                    continue
                }
                if (lastTable) break
                packed = ""
                length = packed.length
                segment = '\u000b'.code
                pos = -1
                seed = 64
                lastTable = true
            }
            strings = table
        }

        private fun toXorChars(input: String): CharArray {
            val arr = input.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 32).toChar()
            }
            return arr
        }

        private fun decryptString(seed: Int, buf: CharArray): String {
            var k = 0
            while (k < buf.size) {
                buf[k] = (buf[k].code xor (seed xor when (k % 7) {
                    0 -> 78
                    1 -> 6
                    2 -> 20
                    3 -> 19
                    4 -> 76
                    5 -> 109
                    else -> 32
                }).toInt()).toChar()
                k++
            }
            return String(buf).intern()
        }
    }
}
