/*
 * Upgrades one product for a request. It finds the request's VersionSelector and checks the
 * install path, then starts a download, installs through the operation runner, and registers the
 * result. After that it replaces the product in the state holder, notifies handlers and refreshes
 * the selector. Every failure sends a notifier message and returns, and most failures also record
 * an event with the task name, selector name, product directory and branch entry. Once a download
 * exists, the finally block releases the runner and finishes the download on every exit. Messages
 * and event codes come from a 26-entry string table decoded at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import kotlin.rX
import org.tinylog.a.W7

internal class UpgradeTask(val scheduler: UpdateScheduler, val request: fR) : Lambda<Unit>(2), Function2<EntrySet, DownloadTask, Unit> {
    override fun invoke(entrySet: EntrySet, task: DownloadTask) {
        val cachedInts = ProductDescriptor.getCachedInts()
        val selector: VersionSelector = scheduler.getStateManager().getStates().get(request)
            ?: run { scheduler.getNotifier().sendMessage(strings[14]); return }
        W7.i.b(strings[3] + selector.getDescriptor().getId())
        val installation = selector.getSpec()
            ?: run { scheduler.getNotifier().sendMessage(strings[24]); return }
        val product: ProductDescriptor = selector.getDescriptor()
        // Both versions are used only in log and notifier text.
        val targetVersion: String? = installation.getBranch().getVersion()
        val currentVersion: String? = selector.getCurrentInfo().getVersion()
        try {
            // The path check runs before any download exists. A failure returns here, so the
            // runner release and download finish in the finally block are never reached.
            Guard.helper.verify(product.getInstallPath(), true)
        } catch (e: Throwable) {
            W7.i.c(strings[15] + product + " " + e.message + strings[6])
            scheduler.getNotifier().sendMessage(strings[10] + currentVersion + " " + e.message)
            scheduler.getEventLog().logEvent(strings[19], task.getName(), selector.descriptorName, product.getDirectory(), installation.getBranch().getEntry())
            return
        }
        val download: DownloadTask = scheduler.getInstallManager().start(product, task)
            ?: run {
                W7.i.d(strings[4] + currentVersion + strings[21] + targetVersion + " " + PlatformInfo.describe())
                scheduler.getNotifier().sendMessage(strings[16] + currentVersion + strings[0] + targetVersion + strings[18] + PlatformInfo.describe())
                return
            }
        W7.i.a(strings[5] + installation)
        // This event marks the install as started. Each later outcome is logged with strings[12]
        // or strings[13].
        scheduler.getEventLog().logEvent(strings[1], task.getName(), selector.descriptorName, product.getDirectory(), installation.getBranch().getEntry())
        try {
            val result: rX
            try {
                result = scheduler.getOperationRunner().install(installation, download, scheduler.getListeners())
            } catch (e: Throwable) {
                // Trace when install throws. If the download is no longer running, the task logs,
                // records strings[13] with strings[9] and notifies. It then returns when
                // cachedInts is non-null, and otherwise also records strings[12] with strings[11].
                // If the download is still running, only the strings[12] event is recorded.
                if (!download.isRunning()) {
                    W7.i.d(e.message ?: e.toString())
                    scheduler.getEventLog().logEvent(strings[13], task.getName(), selector.descriptorName, product.getDirectory(), installation.getBranch().getEntry(), strings[9])
                    scheduler.getNotifier().sendMessage(e.message ?: e.toString())
                    if (cachedInts != null) return
                }
                scheduler.getEventLog().logEvent(strings[12], task.getName(), selector.descriptorName, product.getDirectory(), installation.getBranch().getEntry(), strings[11])
                return
            }
            // If the result is not a ProductDescriptor, the cast throws ClassCastException, and
            // the finally block still runs.
            val installed = result.c() as ProductDescriptor
            W7.i.a(strings[8] + installation + strings[2])
            scheduler.getNotifier().sendInfo(installation.getBranch().getVersion().toString() + strings[7])
            try {
                scheduler.registerInstalled(product, download)
            } catch (e: Throwable) {
                W7.i.c(strings[8] + product + strings[25] + e.message)
                // A registration failure records strings[12] with strings[9] and returns. The
                // state holder, handlers and selector are then left untouched.
                scheduler.getNotifier().sendMessage(strings[23] + e.message)
                scheduler.getEventLog().logEvent(strings[12], task.getName(), selector.descriptorName, product.getDirectory(), installation.getBranch().getEntry(), strings[9])
                return
            }
            // Replacing the state only after registration succeeds keeps state in step with what
            // was registered. Handlers and the selector refresh come after it.
            scheduler.getStateHolder().replace(product, installed, false)
            scheduler.getEventLog().logEvent(strings[12], task.getName(), selector.descriptorName, product.getDirectory(), installation.getBranch().getEntry(), strings[17])
            scheduler.forEachHandler(StringCallbackAdapter(installed, product))
            scheduler.refreshSelector(selector, product.getDescriptorPath())
        } finally {
            scheduler.getOperationRunner().release()
            download.finish()
        }
    }

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(26)
            var index = 0
            // Two packed segments, each decoded with its own key.
            for ((packed, firstChunk, key) in listOf(Triple("", 4, 37), Triple("", 25, 124))) {
                val length = packed.length
                var chunk = firstChunk
                var pos = -1
                while (true) {
                    pos++
                    result[index++] = decode(key, mask(packed.substring(pos, pos + chunk)))
                    pos += chunk
                    if (pos >= length) {
                        break
                    }
                    chunk = packed[pos].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character strings get an extra XOR before decoding.
        private fun mask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x56).toChar()
            }
            return cs
        }

        // Undoes the rotating XOR encoding of the string table.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val k = when (i % 7) {
                    0 -> 78
                    1 -> 105
                    2 -> 127
                    3 -> 33
                    4 -> 35
                    5 -> 113
                    else -> 86
                }
                // Each character is XORed with key xor a per-position value that repeats every
                // seven characters.
                cs[i] = (cs[i].code xor (key xor k)).toChar()
            }
            return String(cs).intern()
        }
    }
}
