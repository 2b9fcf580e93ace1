/*
 * Builds enterprise account providers for a machine config by passing injected services and an
 * OAuth2 client factory to the provider class. The client's authorize URI is tbeServerUrl plus
 * entry 1 of a two-slot string table, which the companion decodes on first read. Decoding follows
 * one length-prefixed, XOR-based scheme with this file's own key, first length, single-char
 * adjustment and mask cycle.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.client.ToolboxEnterpriseOAuth2Client
import com.jetbrains.toolbox.accounts.enterprise.ToolboxEnterpriseAccountProviderImpl

class ToolboxEnterpriseAccountProviderManager(
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState
) : AccountProviderManager<ToolboxEnterpriseAccountProvider, TbeMachineConfig> {
    /**
     * The declared return type is the concrete class, while the manager's first type argument is
     * ToolboxEnterpriseAccountProvider.
     */
    override fun createProvider(config: TbeMachineConfig): ToolboxEnterpriseAccountProviderImpl {
        return ToolboxEnterpriseAccountProviderImpl(
            downloadManager = downloadManager,
            config = config,
            notifications = notifications,
            oAuth2Client = CachedValue<ToolboxEnterpriseOAuth2Client> {
                ToolboxEnterpriseOAuth2Client(
                    securityCodeProvider = SecurityCodeProvider(),
                    authorizeUri = config.tbeServerUrl + decodedStrings[1]
                )
            },
            keychain = keychain,
            osIntegrationManager = osIntegrationManager
        )
    }

    private companion object {
        // XOR-encoded string table, decoded on first use
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> by lazy {
            // A single block must yield both entries before the cast. Its returned count is
            // ignored because no second block follows.
            val strings = arrayOfNulls<String>(2)
            decodeBlock("", 47, 110, strings, 0)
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
                // The loop stops once position, which is now past the entry just decoded, reaches
                // the end of the blob. Otherwise the char at position holds the next entry's
                // length.
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
            }
        }

        private fun toDecodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char entries get an extra XOR with 0x7d.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask depends only on i mod 7, for example i=9 uses the mask for 2, which is
                // 7. It is combined with key 110 before the XOR.
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 3
                    2 -> 7
                    3 -> 6
                    4 -> 65
                    5 -> 24
                    else -> 125
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
