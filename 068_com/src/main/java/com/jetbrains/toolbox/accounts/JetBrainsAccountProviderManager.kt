/*
 * Builds account providers from a config. createProvider hands CachedValue a block that fetches
 * the OAuth endpoints on Dispatchers.IO and constructs the OAuth client. It then passes that
 * cached value to the provider together with the injected managers. If the block fails, it logs
 * and rethrows using messages from ClientLambdaStrings. That object decodes its three messages
 * together when first accessed, walking length-prefixed chunks and XOR-ing each character with a
 * seed and a key that repeats every seven positions.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.accounts.oauth.client.JbaOAuth2Client
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class JetBrainsAccountProviderManager(private val keychain: Keychain,
                                      private val downloadManager: DownloadManager,
                                      private val osIntegrationManager: OSIntegrationManager,
                                      private val settingsManager: SettingsManager,
                                      private val statisticsManager: StatisticsManager,
                                      private val intellijPreferenceManager: IntellijPreferenceManager,
                                      private val notifications: Notifications) : AccountProviderManager<JetBrainsAccountProviderImpl, JetBrainsAccountConfig> {
    override fun createProvider(config: JetBrainsAccountConfig): JetBrainsAccountProviderImpl {
        // The provider receives this CachedValue wrapper around the client-building block rather
        // than a client instance.
        val asyncClient = CachedValue(block = {
            try {
                // getOAuthUrls yields a pair destructured as API endpoint first and UI endpoint
                // second, and is moved onto the IO dispatcher.
                val (apiEndpoint, uiEndpoint) = withContext(Dispatchers.IO) {
                    //make sure we call this on a background thread
                    config.getOAuthUrls()
                }
                JbaOAuth2Client(
                        oauthUrl = apiEndpoint,
                        clientId = config.getOAuthClientId(),
                        externalLoginUrl = uiEndpoint,
                        securityCodeProvider = SecurityCodeProvider()
                )
            } catch (e: Throwable) {
                // Any Throwable from the lookup or the constructor is logged with the message at
                // index 2. It is then rethrown as a plain Exception whose text starts with the
                // message at index 0, so the thrown exception carries no cause.
                val strings = ClientLambdaStrings.strings
                Logger.warn(e, strings[2] + e.message)
                throw Exception(strings[0] + e.message)
            }
        })
        return JetBrainsAccountProviderImpl(settingsManager, downloadManager, statisticsManager, intellijPreferenceManager, asyncClient, keychain, osIntegrationManager, notifications)
    }
}

/**
 * The strings array is initialised once, when the object is first accessed.
 */
private object ClientLambdaStrings {
    /**
     * Messages of the client loader, decoded once on first use
     */
    val strings: Array<String> = run {
        val decoded = Array(3) { "" }
        var index = 0
        val encoded = ""
        val length = encoded.length
        // The first chunk has a fixed length of 30. Each later length is read from the character
        // just before its chunk.
        var chunkLength = '\u001e'.code
        var offset = -1
        while (true) {
            // Offset starts at -1, so this increment makes the first chunk begin at 0 and later
            // ones skip their length character.
            offset++
            decoded[index++] = decode(96, prepare(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            // each following chunk is prefixed by its length
            chunkLength = encoded[offset].code
        }

        decoded
    }

    /**
     * Only chunks shorter than two characters get an extra XOR with 0x32; longer chunks are
     * returned unchanged.
     */
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x32).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The key repeats with period seven, so position 8 gives 8 % 7 = 1 and uses key 57.
            val key = when (position % 7) {
                0 -> 77
                1 -> 57
                2 -> 87
                3 -> 97
                4 -> 67
                5 -> 103
                else -> 50
            }
            chars[position] = (chars[position].code xor (seed xor key)).toChar()
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
