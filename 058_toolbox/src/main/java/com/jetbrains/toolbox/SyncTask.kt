/*
 * Runs the install pass for cached items. It takes the manager's cache store items, keeps those
 * whose branch model passes isRelevant, and logs how many remain. When at least one remains, it
 * creates a visible parent task sized to that count and, for each item, a hidden child task named
 * after the branch, under which VersionManager.install runs. Each child is finished and the parent
 * advanced by one whether or not install threw, so the parent reaches its total even when items
 * fail.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class SyncTask(internal val sync: SyncTrigger) : Function0<Unit> {

    override fun invoke(): Unit {
        processItems()

        return Unit
    }

    fun processItems() {
        val allItems = UpdateManager.getCacheStore(sync.manager).items
        val filteredItems = allItems
            .filter { UpdateManager.Companion.isRelevant(it.branch.branchModel) }

        W7.i.b(messages[1] + filteredItems.size)

        // With no relevant items, no task is created and only the count is logged.
        if (filteredItems.isNotEmpty()) {
            val rootTask = AppContext.createTask(
                UpdateManager.getProcessLauncher(sync.manager),
                messages[2],
                Priority.NORMAL
            )

            // For example, three relevant items give a total of 3, and the three addProgress(1)
            // calls in the loop bring the task to full.
            rootTask.setTotal(filteredItems.size)

            for (item in filteredItems) {
                val childTask = AppContext.createTask(
                    UpdateManager.getProcessLauncher(sync.manager),
                    item.branch.displayName,
                    Priority.HIDDEN
                )

                try {
                    VersionManager.install(UpdateManager.getCacheStore(sync.manager), item, childTask)
                } catch (e: Throwable) {
                    W7.i.b(e, messages[0] + item.toDebugString())
                }

                childTask.finish()
                rootTask.addProgress(1L)
            }

            rootTask.finish()
        }
    }

    companion object {
        private val messages = Array(3) { "" }.also { table ->
            unpack("", 28, 73, table, 0)
        }

        // Fills the table from a packed string whose chunks are each preceded by their length
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(key, prepare(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packed.length) {
                    return index
                }
                chunkLength = packed[offset].code
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 18
                    1 -> 117
                    2 -> 68
                    3 -> 27
                    4 -> 127
                    5 -> 49
                    else -> 103
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
