/*
 * Tracks two sorted lists of tools, all installed entries and scanner results whose files are
 * gone, and installs, deletes and batch-applies tools through helper tasks. It also hands out a
 * free update channel for each product. refreshPatches rebuilds both lists, then sets the scanned
 * flag under the lock and fires the update bus only if a list changed. runWhenIdle relies on that
 * flag. Log and error texts come from a string table the companion builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.Za.ZVk

internal class PatchManager(
    private val installer: ToolInstallation,
    private val scanner: PlatformScanner,
    private val patchLoader: SettingsStore2,
    private val sessionFactory: FileStateStore,
    private val statusReporter: Notifier,
) : PanelSource {

    /**
     * Filled from installer.listEntries(), exposed as inactive and searched by allocateTarget for
     * channels already in use.
     */
    private val allPatches = GuardedList<InstalledTool>()
    /**
     * Exposed as active.
     */
    private val pendingPatches = GuardedList<InstalledTool>()

    /**
     * Only read or written while holding lock; it stays true once the first refresh finishes.
     */
    private var scanned = false
    private val lock = ReentrantLock()

    private val updateBus = EventBus<Unit>()
    val updates: ObservableSource<Unit>
        get() = updateBus.flow

    override val active: List<InstalledTool>
        get() = pendingPatches.snapshot()

    override val inactive: List<InstalledTool>
        get() = allPatches.snapshot()

    /**
     * Resolves the entry file, plans patches, reports and checks the plan, and only then registers
     * the entry with the installer.
     */
    fun installPatch(context: ActionContext, task: DownloadTask, listeners: List<AbstractItemListener>): InstalledTool {
        val name = context.settings.name
        val product = context.parent
        val file = installer.resolveEntryFile(name, product)

        val initialEntry = InstalledTool.relatedFile(file)
        val plan = PatchPlanner(product, context.target, file, initialEntry, task, patchLoader, listeners).plan()

        val patchStatus = plan.patches
        // The status flag is true only for SUCCEEDED; NO_PATCHES sends no report at all.
        if (patchStatus != PatchList.NO_PATCHES) {
            statusReporter.sendWithFlag(context.parent.name, patchStatus == PatchList.SUCCEEDED)
        }

        // A FAILED target aborts here, before addEntry runs.
        if (plan.target == ProductBuild.FAILED) {
            plan.name.throwWrapped()
        }

        // Any failure from addEntry is rethrown wrapped, with its message appended to a fixed
        // prefix.
        try {
            return installer.addEntry(context.settings, file, product)
        } catch (e: Throwable) {
            "${strings[26]}${e.message}".throwWrapped(e)
        }
    }

    fun deletePatch(tool: InstalledTool, task: DownloadTask) {
        ZVk.Zd("${strings[8]}$tool")
        UninstallTask(tool, task).run()
    }

    fun deletePatchThen(tool: InstalledTool, task: DownloadTask, onDone: () -> Unit = {}) {
        ZVk.Zd("${strings[21]}$tool")
        PendingUpdateApplier(tool, onDone, task).apply()
    }

    fun applyPatches(tools: List<InstalledTool>, task: DownloadTask, files: List<File>, onItem: (InstalledTool) -> Unit) {
        ItemBatchProcessor(tools, files, onItem, task).processAll()
    }

    fun openPatch(tool: InstalledTool): ElevatedLauncher {
        return ElevatedLauncher(tool, sessionFactory)
    }

    fun refreshPatches() {
        ZVk.Za(strings[28])

        var changed = false

        // A failed listing empties the list and still counts as a change, so subscribers are told
        // about the empty list.
        try {
            val result = installer.listEntries().sortedWith(InstalledTool.comparator())
            // Only a real difference in items replaces the list, so an unchanged refresh fires no
            // event.
            if (!allPatches.snapshot().sameItems(result)) {
                allPatches.replace(result)
                changed = true
            }
        } catch (e: Throwable) {
            allPatches.clear()
            changed = true
            ZVk.Zc(e, strings[0])
        }

        try {
            // Keeps only tools whose files are gone (on macOS also checking the folder beside the tool directory)
            val filtered = scanner.scan().filter {
                !(it.resolveFile().exists() || (Platform.isMac() && it.directory.parentFile.resolveChild(strings[23]).exists()))
            }.sortedWith(InstalledTool.comparator())

            if (!pendingPatches.snapshot().sameItems(filtered)) {
                pendingPatches.replace(filtered)
                changed = true
            }
        } catch (e: Throwable) {
            pendingPatches.clear()
            changed = true
            ZVk.Zc(e, strings[9])
        }

        // The flag is set and the bus fired under the same lock that runWhenIdle takes, so a
        // waiting check and this event happen in a single order.
        lock.withLock {
            scanned = true
            if (changed) {
                ZVk.Zd(strings[24])
                updateBus.runAction()
            } else {
                ZVk.Za(strings[3])
            }
        }
    }

    /**
     * Picks the first fixed prefix plus suffix 0 to 30 that no inactive tool of this product uses.
     * For example, if suffixes 0 and 1 are taken, suffix 2 is returned. Once all 31 are taken, it
     * logs and throws.
     */
    fun allocateTarget(product: ProductInfo2): ChannelDescriptor {
        val productCode = product.name

        val usedChannels = inactive.filter { it.product.name == productCode }.map { it.updateChannel }.toSet()
        for (i in 0..30) {
            val candidate = "${strings[5]}$i"
            if (candidate !in usedChannels) {
                val descriptor = ChannelDescriptor(
                    mismatch = false,
                    directory = installer.resolveFile(productCode, candidate),
                    productCode = productCode,
                    channelName = candidate,
                )
                Companion.removeIfEmpty(descriptor)
                return descriptor
            }
        }

        ZVk.Zc("${strings[10]}${product.serialize()}${strings[25]}$usedChannels")
        throw Exception(strings[31])
    }

    /**
     * Runs the action at once after the first refresh. Before that, it gives updates.unsubscribe a
     * callback that calls runWhenIdle again, which then sees scanned as true.
     */
    fun runWhenIdle(action: () -> Unit) {
        lock.withLock {
            if (scanned) {
                ZVk.Zd(strings[20])
                action()
            } else {
                ZVk.Zd(strings[30])
                updates.unsubscribe { runWhenIdle(action) }
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored masked in two blobs; every segment after the first is prefixed by its length
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Both blobs fill this table between them, and the unchecked cast assumes that every
            // slot was filled.
            val table = arrayOfNulls<String>(32)
            val count = decodeBlob(table, 0, "", 23, '#'.code)
            decodeBlob(table, count, "", 118, '0'.code)
            return table as Array<String>
        }

        /**
         * The first segment is firstLength chars long, and each later segment's length is the code
         * of the single char just before it. For example, with firstLength 3 it reads chars 0 to
         * 2, the char at 3 gives the next length, and that segment starts at 4. It returns the
         * next free index, so the second blob continues the table.
         */
        private fun decodeBlob(table: Array<String?>, start: Int, blob: String, key: Int, firstLength: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = unmask(key, toChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) {
                    return count
                }
                length = blob[pos].code
            }
        }

        /**
         * A one-char segment gets an extra xor here; longer segments pass through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask chosen by its position modulo 7, so the masks
         * repeat every seven chars.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 58
                    1 -> 87
                    2 -> 30
                    3 -> 59
                    4 -> 47
                    5 -> 43
                    else -> 53
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
