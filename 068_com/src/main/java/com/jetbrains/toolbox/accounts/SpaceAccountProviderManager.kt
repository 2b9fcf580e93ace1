/*
 * Builds Space account providers from an instance config, giving each one a factory lambda for its
 * OAuth2 client. The client id and the redirect and authorize paths come from a string table held
 * in the companion, which is decoded the first time any entry is read. createProvider joins table
 * entries with config.instanceUrl. The table is filled by two decodeBlock runs, where the second
 * starts at the index the first returns. Each entry is XOR-ed character by character with the key
 * XOR-ed with a mask that repeats every seven positions.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SpaceOAuth2Client
import com.jetbrains.toolbox.accounts.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceConfig

class SpaceAccountProviderManager(
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager
) : AccountProviderManager<SpaceAccountProviderImpl, SpaceInstanceConfig> {

    override fun createProvider(config: SpaceInstanceConfig): SpaceAccountProviderImpl {
        // The client id is entries 0, 2, 3 and 5 joined in that order, and entries 1 and 4 are
        // appended to instanceUrl. Reading decodedStrings here is what triggers the lazy decode.
        val oAuth2Client = CachedValue<SpaceOAuth2Client> {
            SpaceOAuth2Client(
                clientId = sequenceOf(decodedStrings[0], decodedStrings[2], decodedStrings[3], decodedStrings[5])
                    .joinToString(""),
                redirectUri = config.instanceUrl + decodedStrings[1],
                securityCodeProvider = SecurityCodeProvider(),
                authorizeUri = config.instanceUrl + decodedStrings[4]
            )
        }
        return SpaceAccountProviderImpl(downloadManager, config, oAuth2Client, keychain, osIntegrationManager)
    }

    private companion object {
        // XOR-encoded string table, decoded on first use
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> by lazy {
            // The unchecked cast below does not check for nulls, so both blocks together must fill
            // all seven slots.
            val strings = arrayOfNulls<String>(7)
            // The returned count is the next free index, so the second block (first length 5, key
            // 90) writes after these entries instead of over them.
            val count = decodeBlock("", 12, 105, strings, 0)
            decodeBlock("", 5, 90, strings, count)
            strings as Array<String>
        }

        // Each entry is preceded by a char holding its length; the first length is passed in
        private fun decodeBlock(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            // Starting at -1 lets the increment at the top of the loop land on 0 for the first
            // entry and step past each length char after that.
            var position = -1
            while (true) {
                position++
                out[count++] = decodeString(key, toDecodeChars(blob.substring(position, position + length)))
                position += length
                // For entry lengths 3 and then 2, the blob is 3+1+2=6 chars long. Position reaches
                // 3, then 6, and the method returns start+2.
                if (position >= blob.length) {
                    return count
                }
                // The char right after an entry gives the length of the next entry as its code
                // value.
                length = blob[position].code
            }
        }

        private fun toDecodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char entries get an extra XOR with 0x54 before the main XOR is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask depends only on the index mod 7, so for example i=8 uses the mask for
                // 1, which is 92.
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 92
                    2 -> 14
                    3 -> 32
                    4 -> 29
                    5 -> 67
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
