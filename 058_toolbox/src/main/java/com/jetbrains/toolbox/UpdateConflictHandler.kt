/*
 * When onRemove gets a descriptor, it takes the payload from the descriptor's raw ProductEntry and
 * passes both to the listener given at construction. It first checks the hiddenInstances of the
 * VersionManager context, and one matching hidden instance stops the handoff. In either case it
 * calls W7.i.b with text built from a companion string table, which decodeStrings fills once when
 * the class loads. That table also supplies name.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

class UpdateConflictHandler(
    private val context: VersionManager,
    private val listener: (ProductEntry, fR) -> Unit
) : BaseInstallHandler() {
    override val name: String
        get() = strings9[3]

    override fun onRemove(descriptor: ProductDescriptor) {
        val product = descriptor.raw
        val payload = product.payload
        // With no payload the listener is never called.
        if (JsonHelper.isEmpty(payload)) return

        for (hidden in this.context.hiddenInstances) {
            // Only a same-id instance with a different version that is not installed blocks
            // removal. For example, removing A version 2 stops here if a hidden, uninstalled A
            // version 1 exists, but not for a hidden A version 2 or an installed A version 1.
            if (hidden.id == descriptor.id && hidden.version != descriptor.version && !hidden.isInstalled) {
                W7.i.b(strings9[0] + descriptor.id)
                return
            }
        }

        W7.i.b(strings9[2] + descriptor.id + strings9[6])
        this.listener.invoke(product, payload)
    }

    companion object {
        private val strings9: Array<String> = decodeStrings()

        // Unpacks the encoded blocks into the string table; each entry's length precedes it.
        private fun decodeStrings(): Array<String> {
            val table = Array(7) { "" }
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(45, 4)
            val keys = intArrayOf(89, 5)
            for (block in blocks.indices) {
                val data = blocks[block]
                var chunk = firstLengths[block]
                var pos = -1
                while (true) {
                    pos++
                    table[count++] = decode(keys[block], unmask(data.substring(pos, pos + chunk)))
                    pos += chunk
                    if (pos >= data.length) break
                    chunk = data[pos].code
                }
            }
            return table
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character entries get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 58
                    2 -> 103
                    3 -> 125
                    4 -> 126
                    5 -> 101
                    else -> 108
                }
                // XOR undoes itself, so applying key xor the index-chosen mask restores each
                // character.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
