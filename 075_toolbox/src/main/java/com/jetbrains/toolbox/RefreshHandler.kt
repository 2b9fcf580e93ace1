/*
 * Each invocation reloads the certificate trust manager's trust store. It accepts a pair of
 * SettingsStore values so it can be used as a (Pair<SettingsStore, SettingsStore>) -> Unit. The
 * companion decodes one label at class initialization, using its own key and mask cycle.
 */
package com.jetbrains.toolbox

internal class RefreshHandler(private val trustManager: CertificateTrustManager) : (Pair<SettingsStore, SettingsStore>) -> Unit {
    override fun invoke(pair: Pair<SettingsStore, SettingsStore>) = refresh(pair)

    fun refresh(pair: Pair<SettingsStore, SettingsStore>) {
        trustManager.reloadTrustStore()
    }
    companion object {
        private val label: String = decodeString(54, toXorChars(""))
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 24
                    1 -> 22
                    2 -> 103
                    3 -> 94
                    4 -> 79
                    5 -> 107
                    else -> 14
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
        /**
         * A single-char array gets an extra XOR with 14, matching the mask for index 6.
         */
        private fun toXorChars(s: String): CharArray =
            s.toCharArray().also {
                if (it.size < 2) { it[0] = (it[0].code xor 14).toChar() }
            }
    }
}
