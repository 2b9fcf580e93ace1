/*
 * Finishes a link-driven launch for a DeepLinkTask and uses that task's AppManager for the
 * launcher, event log and notifier. DeepLinkTask fills the constructor from parsed link data. key
 * gets the resolved app id, label the category, secret the detected scheme and hash the extra
 * source value. error gets the raw value of the same query parameter used to look up the account.
 * A launch that returns normally is recorded as a success. Anything thrown is logged, shown to the
 * user and recorded as a failure.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function0
import org.tinylog.a.W7

internal class ConnectionFinisher(
    private val deepLinkTask: DeepLinkTask,
    private val connection: ProductDescriptor,
    private val account: Account?,
    private val key: String,
    private val label: String?,
    private val secret: String?,
    private val hash: String?,
    private val error: String?
) : Function0<Unit> {

    companion object {
        private val strings: Array<String> = Array(6) { "" }.also { table ->
            val next = unpack("", '*', 22, table, 0)
            unpack("", '\r', 82, table, next)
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
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 108
                    2 -> 26
                    3 -> 68
                    4 -> 45
                    5 -> 6
                    else -> 63
                }
                // For seed 22 at index 3 the mask is 68, and 22 xor 68 = 82, the value each char
                // at that position is XORed with.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun finishConnect() {
        try {
            val processLauncher = deepLinkTask.appManager.installManager.processLauncherFor(connection)
            // A matching account takes priority, and the app is launched with the account's id as
            // a path. With no account, a present query value with no detected scheme is routed to
            // fail. Otherwise the link URL itself is passed as the single launch argument.
            when {
                account != null -> {
                    processLauncher.launchFromPath(account.id)
                    deepLinkTask.appManager.eventLog.recordEvent(
                        key,
                        label,
                        secret,
                        hash,
                        true
                    )
                }
                error != null && secret == null -> fail(strings[0])
                else -> {
                    processLauncher.launchSingleArgument(deepLinkTask.url)
                    deepLinkTask.appManager.eventLog.recordEvent(
                        key,
                        label,
                        secret,
                        hash,
                        true
                    )
                }
            }
            W7.b("${strings[1]}${deepLinkTask.url}")
        } catch (e: Throwable) {
            W7.c(
                "${strings[2]}${deepLinkTask.url}${strings[5]}${e.message}"
            )
            deepLinkTask.appManager.notifier.showError(strings[4] + "${connection.raw.name}" + strings[3] + "${e.message}")
            // The failure event carries the same four descriptive fields as the success path and
            // differs only in the final false flag.
            deepLinkTask.appManager.eventLog.recordEvent(
                key,
                label,
                secret,
                hash,
                false
            )
        }
    }

    override fun invoke() {
        finishConnect()
    }

}
