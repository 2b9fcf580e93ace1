/*
 * Starts pending installations in the background. Each call launches a block on the shared
 * dispatcher that keeps the pending installer entries passing the version filter and logs their
 * count. It then launches each entry under its own hidden progress task, while a visible batch
 * task counts the items handled. A failure in one launch is logged and does not stop the rest.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

internal class UpdateScheduler3(private val outer: UpdateManager) : (Unit) -> Unit {

    companion object {

        /**
         * Index 2 is the prefix of the count log, index 1 names the batch task, and index 0 is the
         * prefix of a failed launch's log line.
         */
        private val messages: Array<String> = run {
            val table = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = '\u001c'.code
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(7, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = packed[pos].code
            }
            table
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x12 (18), which equals decode's mask
            // at index six.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        // Undoes the per-position XOR masking applied to embedded strings.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 112
                    1 -> 65
                    2 -> 126
                    3 -> 97
                    4 -> 100
                    5 -> 66
                    else -> 18
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    override fun invoke(x: Unit) {
        Dispatcher.INSTANCE.launch {
            val unchecked = UpdateManager.installer(outer).getPending()
            val items = mutableListOf<AppSpec>()
            for (i in unchecked) {
                // Entries whose manifest version fails UpdateManager.filter are dropped before
                // counting. The logged number and the batch total therefore cover only accepted
                // items.
                if (!UpdateManager.filter(i.getManifest().getVersion())) continue
                items.add(i)
            }
            val logger = W8.i
            logger.b("${messages[2]}${items.size}")
            // If no item is accepted, no progress task is created.
            if (items.isNotEmpty()) {
                val batch: MutableProgress = ProgressFactory.addTask(UpdateManager.getTracker(outer), messages[1], ProgressMode.NORMAL)
                // The total is the item count, and each item adds one. For example, three items
                // end at 3 of 3 before finish is called.
                batch.total = items.size
                for (item: AppSpec in items) {
                    val mq: MutableProgress = ProgressFactory.addTask(UpdateManager.getTracker(outer), item.getManifest().getName(), ProgressMode.HIDDEN)
                    try {
                        UpdateManager.installer(outer).launch(item, mq)
                    } catch (e: Throwable) {
                        val logger = W8.i
                        logger.b(e, "${messages[0]}${item.describe()}")
                    }
                    mq.finish()
                    batch.addProgress(1L)
                }
                batch.finish()
            }
        }
    }
}
