/*
 * Fetches a remote XML config, pulls an OAuth URL out of a matching element in it, and exposes
 * fixed client id and base URL values. getOAuthUrl downloads the config through a fresh download
 * session and hands the bytes to getOAuthUrlFromConfig. When the result is not downloaded or
 * anything throws, it logs a warning and returns a fallback value from the string table. Every
 * literal comes from a companion table that is decoded once when the class loads, so all methods
 * depend on that table being fully filled.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.errorResult
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

class JetBrainsAccountConfig(
    private val progressManager: ProgressManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager
) {

    suspend fun getOAuthUrl(): String {
        val downloadUrl = strings[17]
        val downloadSession = downloadManager.createSession()
        // The hidden progress exists only for this call, and the finally block removes it on
        // success, fallback and failure alike.
        val tempActionProgress = progressManager.createProgress(strings[3], ActionProgress.ProgressType.HIDDEN)
        return try {
            val (result, data) = downloadSession.getAsync(downloadUrl, null, 10240L, tempActionProgress)
            // Only a Downloaded result is parsed. Any other result logs the URL together with the
            // result and returns a different fallback from the one used when an exception is
            // thrown.
            when (result) {
                is DownloadResult.Downloaded -> getOAuthUrlFromConfig(data)
                else -> {
                    Logger.warn("${strings[16]}$downloadUrl${strings[0]}$result")
                    strings[19]
                }
            }
        } catch (throwable: Throwable) {
            Logger.warn("${strings[12]}${throwable.message}")
            strings[20]
        } finally {
            tempActionProgress.deleteLater()
        }
    }

    fun getOAuthClientId(): String {
        return strings[7]
    }

    fun getJbaBaseUrl(): String {
        return strings[1]
    }

    /**
     * Parses the bytes as XML and returns one attribute of the first config element whose two
     * other attributes match expected values. Otherwise it ends in errorResult, which cannot
     * return normally because no other return follows it.
     */
    fun getOAuthUrlFromConfig(data: ByteArray): String {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        // The config is downloaded, so external entities and DTDs are not resolved
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        documentBuilderFactory.isExpandEntityReferences = false
        val documentBuilder = documentBuilderFactory.newDocumentBuilder()
        try {
            val document = ByteArrayInputStream(data).use {
                documentBuilder.parse(it)
            }
            val configNode = document.getElementsByTagName(strings[10])
            // The range includes length itself, but item at that index yields null, which the
            // Element check skips.
            for (i in 0..configNode.length) {
                val node = configNode.item(i)
                if (node is Element) {
                    if (node.getAttribute(strings[9]) == strings[21]
                        && node.getAttribute(strings[5]) == strings[18]
                    ) {
                        return node.getAttribute(strings[11])
                    }
                }
            }
        } catch (throwable: Throwable) {
            // A parse failure is reported with its message and keeps the throwable as its cause.
            errorResult("${strings[4]}${throwable.message}", throwable)
        }
        errorResult(strings[13])
    }

    private companion object {
        // Strings are stored encoded and decoded once when the class is loaded
        private val strings: Array<String> = run {
            // The array has 23 slots. Both unpack calls fill them in order through the shared
            // count, and the unchecked cast assumes no slot is left null.
            val decoded = arrayOfNulls<String>(23)
            var count = 0

            // Each segment holds its items back to back; every item after the first is preceded by its length
            fun unpack(packed: String, firstLength: Int, key: Int) {
                var index = 0
                var itemLength = firstLength
                while (true) {
                    decoded[count++] = decode(key, toChars(packed.substring(index, index + itemLength)))
                    index += itemLength
                    if (index >= packed.length) {
                        break
                    }
                    // The length prefix is the code of the single character at index, so a
                    // character with code 5 means the next item is 5 characters long.
                    itemLength = packed[index].code
                    index++
                }
            }

            unpack("", 2, 58)
            unpack("", 6, 38)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Single-character items get an extra xor with 0x57 before the shared decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, so index 8 uses 115 like index 1. With
                // segment key 58 at index 1, the character is xored with 58 xor 115 = 73.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 115
                    2 -> 58
                    3 -> 12
                    4 -> 123
                    5 -> 116
                    else -> 87
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded values share one instance.
            return String(chars).intern()
        }
    }
}
