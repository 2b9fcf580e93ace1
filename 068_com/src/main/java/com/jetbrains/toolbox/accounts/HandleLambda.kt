/*
 * Completes an OAuth2 login from an authorization response. It exchanges the response's code for a
 * session and passes that session, with the client's auth configuration, to the account provider,
 * returning true. Any thrown failure cancels the pending login and returns false. A rejection also
 * shows a translated error notification and logs a warning, while other errors log an error. The
 * texts come from a companion table decoded once when the class loads.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.i18n.i18n

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

internal class HandleLambda(private val client: OAuth2Client, private val response: OAuth2Response, private val accountProvider: AccountProviderImpl) {

    public suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return try {
            val session = client.fetchFromCode(response)
            accountProvider.handle(session, client.authConfiguration)
            true
        } catch (authRejectionError: AuthorizationRejectionException) {
            accountProvider.cancelLogin()
            accountProvider.notifications.showErrorMessage(i18n.tr(messages[0]))
            Logger.warn(authRejectionError, messages[2])
            false
        } catch (error: Throwable) {
            accountProvider.cancelLogin()
            // Uses a table text when the throwable has no message.
            Logger.error(error, error.message ?: messages[4])
            false
        }
    }

    companion object {
        // Encoded message table: two packed blocks of length-prefixed parts, each block with its own seed.
        private val messages: Array<String> = run {
            val messagesarr = Array(5) { "" }
            var count = 0
            var chunk = ""
            var chunkLength = chunk.length
            // Length of the first part. Each later length is read from the character just after
            // the previous part.
            var partLength = 'A'.code
            var seed = 126
            var secondBlock = false
            var n = -1
            while (true) {
                // Steps over the length character before each part. Starting from -1, this lands
                // on index 0 for the first part.
                n++
                val word = chunk.substring(n, n + partLength)
                messagesarr[count++] = decode(seed, keyChars(word))
                n += partLength
                if (n < chunkLength) {
                    partLength = chunk[n].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                // Switches to the second block, with its own first-part length and seed, and
                // restarts the index.
                chunk = ""
                chunkLength = chunk.length
                partLength = '/'.code
                seed = 51
                secondBlock = true
                n = -1
            }
            messagesarr
        }

        private fun keyChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-character part gets an extra xor with 48 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 48).toChar()
            }
            return chars
        }

        /**
         * Helper subroutine for string decoding.
         * @return the decoded string.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (i2 in chars.indices) {
                val c = chars[i2]
                // Each char is xored with the block seed and with a key picked by its position
                // modulo 7. For example, index 8 gives 8 % 7 = 1, so key 37.
                chars[i2] = (when (i2 % 7) {
                    0 -> 76
                    1 -> 37
                    2 -> 109
                    3 -> 60
                    4 -> 7
                    5 -> 70
                    else -> 48
                } xor seed xor c.code).toChar()
            }
            // Interned so that equal decoded texts share one instance.
            return String(chars).intern()
        }
    }
}
