/*
 * Defines a credential store that writes and reads secrets by key within a named service, with
 * default service names taken from a companion string table.
 */
package com.jetbrains.toolbox

/** A keychain to store credentials. */
interface Keychain {
    fun writeToKeychain(key: String, secret: String, service: String = strings[3])

    fun fetchFromKeychain(key: String, service: String = strings[0]): String?

    companion object {

        // Built once when the companion object initializes, from four strings and four integers
        // passed to StringCipher.xor.
        private val strings: Array<String> = StringCipher.xor(arrayOf(
            "ÃÚ", "", "µÖE[",
            "]é'MÅ0=\u007F\u0017",  // 3
        ),
            intArrayOf(
                Integer.valueOf(0x45C217B5.toInt()), Integer.valueOf(0xF8ED1B7C.toInt()), -1522523280, -174525625))
    }
}
