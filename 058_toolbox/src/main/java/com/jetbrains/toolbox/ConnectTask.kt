/*
 * Launches the process for one ProductDescriptor when run as a no-argument function, and reports
 * the outcome through a logger and the app's notifier. AppManager supplies both the install
 * manager that builds the launcher and the notifier used on failure. The companion fills a
 * fixed-size string table once, when the class loads, by unpacking length-prefixed pieces and
 * XOR-masking them; connect reads entries by index to build its messages.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function0
import org.tinylog.a.W7

internal class ConnectTask(
    private val appManager: AppManager,
    private val connection: ProductDescriptor
) : Function0<Unit> {

    companion object {
        private val strings: Array<String> = Array(5) { "" }.also { table ->
            val next = unpack("", '\u001d', 69, table, 0)
            unpack("", '\b', 39, table, next)
        }

        // Splits a length-prefixed blob into its pieces and decrypts each one
        private fun unpack(blob: String, firstLength: Char, seed: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                table[count++] = decrypt(seed, flip(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
                pos++
            }
        }

        private fun flip(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 7
                    1 -> 24
                    2 -> 99
                    3 -> 51
                    4 -> 22
                    5 -> 20
                    else -> 11
                }
                // Each char is XORed with seed xor a mask picked by index mod 7; for seed 69 at
                // index 8, 8 % 7 = 1 gives mask 24, and 69 xor 24 = 93.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun connect() {
        val processLauncher = appManager.installManager.processLauncherFor(connection)
        // Any Throwable from launch is caught here, so whoever invokes this task never sees a
        // launch failure; the user gets an error naming the product instead.
        try {
            processLauncher.launch()
            W7.b("${strings[2]}$connection")
        } catch (t: Throwable) {
            W7.c(t, strings[0] + "$connection${strings[3]}${t.message}")
            appManager.notifier.showError(
                strings[4] +
                        "${connection.raw.name}" + strings[1] +
                        "${t.message}"
            )
        }
    }

    override fun invoke() {
        connect()
    }

}
