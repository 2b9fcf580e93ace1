/*
 * Runs an install action for the project entry found by r: it needs the entry and its fallback
 * result, prepares the current descriptor's directory, opens a session and installs. It then runs
 * the handler, updates the downloader, adds an upgrade listener and applies the item update. Each
 * failure shows an error and returns early. Message texts come from a table built in the
 * companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import org.tinylog.a.W7

internal class ActionExecutor(private val hub: ServiceHub, private val r: fR) : Function2<ResultPayload, ExecutionContext, Unit> {
    override fun invoke(p1: ResultPayload, p2: ExecutionContext) {
        execute(p1, p2)
    }

    fun execute(payload: ResultPayload, context: ExecutionContext) {
        val guard = ProductDescriptor.ok
        val entry = hub.eventBus().projects().find(r)
        if (entry == null) {
            // An unknown r ends the action here, before any usage report is sent.
            hub.notifier.showError(strings[25])
            return
        }

        W7.i.b(strings[12] + entry.current.model)
        val physicalPath = entry.fallbackResult
        if (physicalPath == null) {
            hub.notifier.showError(strings[13])
            return
        }
        val pd = physicalPath.product
        val pd1 = entry.current
        val name1 = pd.state
        val name2 = entry.record.state
        try {
            // The directory is prepared before any session exists, so a failure here needs no
            // cleanup and never reaches the finally block.
            Directories.prepare(pd1.path, true)
        } catch (e: Throwable) {
            W7.i.c(strings[0] + pd1 + " " + e.message + strings[2])
            hub.notifier.showError(strings[6] + name2 + " " + e.message)
            hub.usageLogger().reportToolActionInfo(strings[22], context.getNumericId(), entry.key, pd1.version, pd.label)
            return
        }

        val run = hub.sessions().open(pd1, context)
        if (run == null) {
            W7.i.d(strings[15] + name2 + strings[17] + name1 + " " + environmentSummary())
            hub.notifier.showError(strings[1] + name2 + strings[14] + name1 + strings[23] + environmentSummary())
            return
        }

        W7.i.a(strings[8] + physicalPath)
        hub.usageLogger().reportToolActionInfo(strings[5], context.getNumericId(), entry.key, pd1.version, pd.label)
        // Every exit from this try, including the returns in the catch blocks, runs
        // installer.complete() and run.unregister().
        try {
            val result = try {
                hub.installer.install(physicalPath, run, hub.taskQueue)
            } catch (e: Throwable) {
                // A cancelled run shows no error to the user; only the report with table entry 9
                // is sent.
                if (!run.isCancelled()) {
                    W7.i.d(e.message ?: e.toString())
                    hub.usageLogger().reportToolActionInfo(strings[3], context.getNumericId(), entry.key, pd1.version, pd.label, strings[4])
                    hub.notifier.showError(e.message ?: e.toString())
                    if (guard != null) {
                        return
                    }
                }
                hub.usageLogger().reportToolActionInfo(strings[11], context.getNumericId(), entry.key, pd1.version, pd.label, strings[9])
                return
            }
            // A result of another type throws ClassCastException, which is still followed by the
            // finally cleanup.
            val pd2 = result.c() as ProductDescriptor
            W7.i.a(strings[20] + physicalPath + strings[24])
            hub.notifier.showInfo(physicalPath.product.state + strings[7])
            try {
                // If the handler throws, the downloader update, the listener and the item update
                // below are all skipped.
                hub.runHandlerDirect(pd1, run)
            } catch (e: Throwable) {
                W7.i.c(strings[20] + pd1 + strings[10] + e.message)
                hub.notifier.showError(strings[16] + e.message)
                hub.usageLogger().reportToolActionInfo(strings[11], context.getNumericId(), entry.key, pd1.version, pd.label, strings[4])
                return
            }
            hub.downloader.update(pd1, pd2, false)
            hub.usageLogger().reportToolActionInfo(strings[11], context.getNumericId(), entry.key, pd1.version, pd.label, strings[19])
            hub.addListener(ObjectPairSender(pd2, pd1))
            hub.applyItemUpdate(entry, pd1.handle)
        } finally {
            hub.installer.complete()
            run.unregister()
        }
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        /**
         * The second run starts at the slot the first one returned, so the order of the runs fixes
         * each entry's index.
         */
        private fun unpackStrings(): Array<String> {
            val table = Array(26) { "" }
            val next = unpack("", '\u000c', 32, table, 0)
            unpack("", '\n', 4, table, next)
            return table
        }

        // Entries are stored back to back, each one after a character holding its length
        private fun unpack(packed: String, firstLength: Char, key: Int, table: Array<String>, start: Int): Int {
            var slot = start
            var length = firstLength.code
            var index = 0
            while (true) {
                table[slot++] = decode(key, toChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return slot
                }
                // Each later length is read from the character after the previous entry, and index
                // then skips that character; a length that runs past the end makes substring
                // throw.
                length = packed[index].code
                index++
            }
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A one-character entry gets an extra XOR with a fixed constant before decode
                // applies its masks.
                cs[0] = (cs[0].code xor 0x62).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                // The mask cycles every seven characters and is combined with key; at index 8, 8 %
                // 7 = 1 picks mask 57, so with key 32 the character is XORed with 32 xor 57 = 25.
                val mask = when (i % 7) {
                    0 -> 31
                    1 -> 57
                    2 -> 32
                    3 -> 110
                    4 -> 121
                    5 -> 65
                    else -> 98
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
