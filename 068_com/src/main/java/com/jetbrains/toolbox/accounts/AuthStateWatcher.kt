/*
 * Reacts to auth-state changes: a move to LOGGED_IN from anything but INITIALIZING emits on the
 * manager's loggedIn flow, and if the earlier state was not LOGGED_IN it also shows the window and
 * an info message naming the provider. Message text comes from a companion array built once by
 * splitting a packed string into length-prefixed parts and XOR-decoding each.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.i18n.i18n

class AuthStateWatcher(private val impl: AccountManagerImpl, private val provider: AccountProvider<Account>) {
    suspend operator fun invoke(authState: AuthState, value: AuthState) {
        // Excluding INITIALIZING keeps a login restored at startup from being treated as a new
        // one.
        if (value == AuthState.LOGGED_IN && authState != AuthState.INITIALIZING) {
            impl._loggedIn.emit(Unit)
            // logged in in the runtime, but not on startup
            if (authState != AuthState.LOGGED_IN) {
                impl.uiGlobalState.showWindow()
                impl.notifications.showInfoMessage(i18n.tr(messages[1], provider.displayName))
            }
        }
    }

    companion object {
        private val messages: Array<String?> = decodeAll("")

        // Splits the packed string into length-prefixed parts and decodes each of them
        private fun decodeAll(packed: String): Array<String?> {
            // Three slots; each loop pass fills the next one.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val length = packed.length
            // The first part's length is fixed here; each later length is read from the character
            // just before its part.
            var partLength = '/'.code
            var index = -1
            while (true) {
                // Steps past the length character.
                index++
                result[count++] = decodeString(2, prepareChars(packed.substring(index, index + partLength)))
                index += partLength
                if (index >= length) {
                    break
                }
                partLength = packed[index].code
            }
            return result
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character parts get an extra XOR with 0x27 before the shared decoding.
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions and is XORed with the key, so equal
                // characters at different offsets decode differently.
                val mask = when (index % 7) {
                    0 -> 121
                    1 -> 46
                    2 -> 61
                    3 -> 89
                    4 -> 8
                    5 -> 124
                    else -> 39
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded texts share one instance.
            return String(chars).intern()
        }
    }
}
