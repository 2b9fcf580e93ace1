/*
 * Runs an update for one fixed target when invoked with an entry and a TransferTask. It walks a
 * guard chain: find the candidate state for the target, get its current offer, then find a task
 * for the panel. If any step yields null, it shows a message through updateTimer and stops. Only
 * when all three succeed does it call performUpdate, and a finally block then releases
 * stateSubject and stops the task. Its message text comes from a MESSAGES table, which the
 * companion builds once from length-prefixed, XOR-masked chunks.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class ItemLaunchHandler(
    private val updateManager: UpdateManager,
    private val target: fR,
) : Lambda<Unit>(2), (EntryBundle, TransferTask) -> Unit {
    override fun invoke(entry: EntryBundle, panel: TransferTask) {
        launchItem(entry, panel)
    }

    private fun launchItem(entry: EntryBundle, panel: TransferTask) {
        val candidate = updateManager.dispatcher
            .states
            .findCandidate(target)
            ?: run {
                updateManager.updateTimer
                    .showMessage(MESSAGES[6])
                // Because run is inline, this return leaves launchItem itself, not just the run
                // block; the same holds for the two later early returns.
                return
            }

        W7.i.b("${MESSAGES[7]}${candidate.current.describe()}")

        // This lookup passes fromUserAction = false, where ItemOpenHandler passes true; a null
        // offer stops the chain before any task is searched for.
        val version = candidate.currentOffer(
            fromUserAction = false,
            distributor = updateManager.stateSubject,
        ) ?: run {
            updateManager.updateTimer
                .showMessage(MESSAGES[4])
            return
        }

        val task = updateManager.settingsStore
            .findTask(candidate.current, panel)
            ?: run {
                // The failure text joins table entries with the offer's channel state and the
                // product name, and the same string goes both to W7.i.d and to showMessage.
                val message = "${MESSAGES[5]}${version.channel.state}${MESSAGES[1]}${ProductInfo.getProductName()}"

                W7.i.d(message)

                updateManager.updateTimer
                    .showMessage(message)

                return
            }

        W7.i.a("${MESSAGES[0]}$version")

        // The finally block runs whether performUpdate returns or throws, but only on this path;
        // the early returns above never reach it, so neither release nor stop happens when a
        // lookup fails.
        try {
            updateManager.performUpdate(
                upd = version,
                task = task,
                targetBuild = candidate.selectedRelease.version,
            )
        } finally {
            updateManager.stateSubject.release()

            task.stop()
        }
    }

    private companion object {
        private val MESSAGES: Array<String> = buildMessages()

        // Unpacks the two length-prefixed segments of the encoded message table.
        private fun buildMessages(): Array<String> {
            // Each pass of the loop fills the next slot, so both segments together must supply
            // eight chunks to match MESSAGES[0] through MESSAGES[7].
            val table = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var packedLength = "".length
            // Only the first chunk's length is set here; each later length is the code of the
            // character that follows a chunk. With 13, the first chunk spans offsets 0 to 12, its
            // successor's length sits at 13, and offset++ moves the next chunk to 14.
            var chunkLength = '\r'.code
            var key = 19
            var lastSegment = false
            var offset = -1
            while (true) {
                offset++
                table[count++] = decode(key, prepare(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue
                }
                // lastSegment lets the reset below run once, so the loop unpacks exactly two
                // segments and then ends.
                if (lastSegment) {
                    break
                }
                // The reset sets offset back to -1 so that the increment at the top of the loop
                // starts the new segment at 0.
                packed = ""
                packedLength = "".length
                chunkLength = '\u000e'.code
                key = 19
                offset = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x10; longer chunks reach decode
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7 by position and is combined with the seed. For
                // example, with seed 19, index 1 is XORed with 19 xor 41 = 58, and index 8 uses
                // the same value.
                val mask = when (index % 7) {
                    0 -> 15
                    1 -> 41
                    2 -> 44
                    3 -> 21
                    4 -> 43
                    5 -> 124
                    else -> 16
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
