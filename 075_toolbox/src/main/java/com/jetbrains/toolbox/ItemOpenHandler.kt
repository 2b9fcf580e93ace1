/*
 * Installs the current offer for one fixed target when invoked with an entry and a TransferTask.
 * It uses the same three-step guard chain as ItemLaunchHandler: candidate, offer, then task,
 * showing a message and returning on any null. Here the offer is requested with fromUserAction =
 * true, and the result goes to installVersion with parallel = false, with no finally step around
 * the call. Its messages come from a seven-slot table unpacked from two segments with keys 20 and
 * 48.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class ItemOpenHandler(
    private val updateManager: UpdateManager,
    private val target: fR,
) : Lambda<Unit>(2), (EntryBundle, TransferTask) -> Unit {
    override fun invoke(entry: EntryBundle, panel: TransferTask) {
        openItem(entry, panel)
    }

    private fun openItem(entry: EntryBundle, panel: TransferTask) {
        val candidate = updateManager.dispatcher
            .states
            .findCandidate(target)
            ?: run {
                updateManager.updateTimer
                    .showMessage(MESSAGES[0])
                return
            }

        W7.i.b("${MESSAGES[1]}${candidate.current.describe()}")

        val version = candidate.currentOffer(
            fromUserAction = true,
            distributor = updateManager.stateSubject,
        ) ?: run {
            updateManager.updateTimer
                .showMessage(MESSAGES[2])
            return
        }

        val task = updateManager.settingsStore
            .findTask(candidate.current, panel)
            ?: run {
                // The text is built from entries 4 and 5 around the channel state and product
                // name, then sent both to W7.i.d and to showMessage.
                val message = "${MESSAGES[4]}${version.channel.state}${MESSAGES[5]}${ProductInfo.getProductName()}"

                W7.i.d(message)

                updateManager.updateTimer
                    .showMessage(message)

                return
            }

        updateManager.installVersion(
            state = candidate,
            offer = version,
            task = task,
            parallel = false,
        )
    }

    private companion object {
        private val MESSAGES: Array<String> = buildMessages()

        // Unpacks the two length-prefixed segments of the encoded message table.
        private fun buildMessages(): Array<String> {
            // Seven slots must be filled by both segments together; the handler reads indices 0,
            // 1, 2, 4 and 5.
            val table = arrayOfNulls<String>(7)
            var count = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = '\u000e'.code
            var key = 20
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
                if (lastSegment) {
                    break
                }
                // The second segment is decoded with its own key.
                packed = ""
                packedLength = "".length
                // The second segment's first chunk is two characters long; later lengths are read
                // from the character after each chunk.
                chunkLength = '\u0002'.code
                key = 48
                offset = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk is first XORed with 0x30.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 37
                    2 -> 10
                    3 -> 3
                    4 -> 41
                    5 -> 5
                    else -> 48
                }
                // For example, with seed 20, index 0 is XORed with 20 xor 4 = 16; with seed 48, it
                // is 48 xor 4 = 52.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
