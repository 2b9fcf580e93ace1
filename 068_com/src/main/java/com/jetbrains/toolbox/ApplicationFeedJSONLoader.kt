/*
 * Turns a signed, XZ-compressed JSON application feed into a ParsedApplicationFeedJSON. parse
 * hands the raw stream to the SignatureManager, decompresses and decodes the verified stream, and
 * passes the root object to consumeFeedJson. consumeFeedJson runs a separate loader for each
 * section: included feeds, remote items, services, patches and properties. Included feed locations
 * and remote items go through the LinkUpdater before they are kept. The JSON keys and log texts
 * come from two string tables that the companion object builds once, when the class is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.feed.LinkUpdater
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream
import java.io.InputStream

internal class ApplicationFeedJSONLoader(
    private val signatures: SignatureManager,
    private val capabilities: Capabilities,
    private val linkUpdater: LinkUpdater
) {
    fun parse(url: String, data: InputStream): ParsedApplicationFeedJSON {
        return signatures.consumeAndVerify(data) { realStream: InputStream ->
            val element: JsonElement = try {
                XZInputStream(realStream).use { input ->
                    jsonx.decodeFromStream(
                        JsonElement.serializer(), input
                    )
                }
            } catch (t: Throwable) {
                Logger.debug(t, PARSE_STRINGS[0] + t.message)
                errorResult(PARSE_STRINGS[2] + t.message, t)
            }

            // Only an object root is accepted; a JSON array or primitive root is rejected.
            if (element !is JsonObject) {
                Logger.debug(PARSE_STRINGS[1] + element)
                errorResult(PARSE_STRINGS[3])
            } else {
                consumeFeedJson(url, element.toObject())
            }
        }
    }

    private fun consumeFeedJson(
        url: String,
        myJson: JsonObject
    ): ParsedApplicationFeedJSON {
        // Each section is wrapped in runCatching, so every section is tried even when an earlier
        // one fails.
        val includedFeedsResult = runCatching { loadFeeds(myJson) }
        val remoteFeedsResult = runCatching { loadRemoteFeedItems(myJson, capabilities) }
        val servicesResult = runCatching { loadServices(myJson) }
        val patchesResult = runCatching { loadRemotePatches(myJson, capabilities) }

        // A failure in properties does not fail the feed; it falls back to an empty map.
        val properties = runCatching { loadProperties(myJson) }
            .getOrNull() ?: mapOf()

        // Failures of included feeds, remote items and patches are reported together. Services are
        // not in this list, so their exception is rethrown on its own by getOrThrow further down.
        val errors: List<Throwable> =
            listOf(
                includedFeedsResult,
                remoteFeedsResult,
                patchesResult
            )
                .mapNotNull(Result<*>::exceptionOrNull)

        // errorResult never returns normally, which is why the getOrThrow calls below only run
        // when these three sections succeeded.
        if (errors.isNotEmpty()) {
            errorResult(errors)
        }

        val remoteFeeds = remoteFeedsResult.getOrThrow()
        val includedFeeds = includedFeedsResult.getOrThrow()
        val services: List<ServiceInfo> = servicesResult.getOrThrow()
        val patches = patchesResult.getOrThrow()

        return ParsedApplicationFeedJSON(
            myJson[STRINGS[20]].asString(),
            includedFeeds,
            remoteFeeds,
            services,
            patches,
            FeedProperties(properties)
        ).also {
            Logger.debug(
                STRINGS[11] + url + STRINGS[8] + it.feedGenerationTime + STRINGS[17] + it.includedFeeds.size +
                    STRINGS[7] + it.feedItems.size + STRINGS[12] + it.services.size + STRINGS[10] + it.patches.size
            )
        }
    }

    /**
     * A missing key gives no included feeds, but a present key must hold an array of objects. An
     * entry whose location is absent or empty is dropped by mapNotNull. The authenticator is
     * optional and is decoded only when present.
     */
    private fun loadFeeds(myJson: JsonObject): List<FeedLocation> {
        val feeds = myJson[STRINGS[24]] ?: return emptyList()
        if (feeds !is JsonArray) {
            errorResult(STRINGS[2])
        }

        return feeds.mapNotNull { feed ->
            if (feed !is JsonObject) {
                errorResult(STRINGS[14])
            } else {
                feed[STRINGS[18]]?.asText()?.takeIf(String::isNotEmpty)?.let { location ->
                    val authenticator = feed[STRINGS[0]]?.let { jsonx.decodeFromJsonElement(Authenticator.serializer(), it) }
                    linkUpdater.updateIfNeeded(
                        FeedLocation(
                            location,
                            authenticator
                        )
                    )
                }
            }
        }
    }

    private fun loadRemoteFeedItems(
        myJson: JsonObject,
        capabilities: Capabilities
    ): List<RemoteFeedItem> {
        // The presence of this key alone turns remote items on; without it the item array is never
        // read.
        val enabledFeed = STRINGS[4] in myJson
        if (!enabledFeed) {
            return emptyList()
        }
        val result = mutableListOf<RemoteFeedItem>().apply {

            // Once enabled, the item array is required; a missing array or one of another type
            // aborts loading.
            val json = myJson[STRINGS[1]] as? JsonArray ?: errorResult(STRINGS[15])

            json.forEach { jsonElement ->
                if (jsonElement !is JsonObject) {
                    errorResult(STRINGS[6])
                }
                // A missing platform field becomes an empty string, which acceptOS judges like any
                // other value. Rejected items are skipped rather than failing the feed.
                val platform = jsonElement[STRINGS[19]]?.let { it[STRINGS[5]] }?.asText().orEmpty().also {
                    if (!acceptOS(it)) {
                        return@forEach
                    }
                }

                // An item without a features object is checked against an empty object. Any
                // compatibility issue skips the item.
                val features = jsonElement[STRINGS[21]]?.get(STRINGS[13])?.jsonObject
                    ?: JsonObject(emptyMap())

                capabilities.checkCompatibilityIssues(features).let {
                    if (it.isNotEmpty()) {
                        return@forEach
                    }
                }

                // The item is validated after the link update, so it is the updated item that must
                // pass isValid. Invalid items are logged as errors and skipped.
                val item = jsonx.decodeFromJsonElement(
                    deserializer = RemoteFeedItem.serializer(),
                    element = jsonElement
                ).let(linkUpdater::updateIfNeeded).also {
                    if (!it.isValid()) {
                        Logger.error(STRINGS[25] + it)
                        return@forEach
                    }
                }
                add(item)
            }
        }
        return result
    }

    private fun loadServices(myJson: JsonObject): List<ServiceInfo> {
        // An absent key yields no services; a present one is decoded as a whole list, so one bad
        // entry fails the entire section.
        return myJson[STRINGS[3]]?.let {
            jsonx.decodeFromJsonElement(
                ListSerializer(ServiceInfo.serializer()),
                it
            )
        } ?: emptyList()
    }


    companion object {
        private val ENTRY_KEYS = intArrayOf(6, 12, 80, 18, 126, 77, 1)
        private val PARSE_ENTRY_KEYS = intArrayOf(18, 37, 119, 87, 41, 14, 10)

        // Encoded string tables, decoded once when the class is loaded
        private val STRINGS: Array<String> =
            decodeTable(27, "", 4, 100, "", '6'.code, 45) { seed, text ->
                decodeEntry(seed, text, 1, ENTRY_KEYS)
            }

        private val PARSE_STRINGS: Array<String> =
            decodeTable(5, "", 31, 45, "", '7'.code, 23) { seed, text ->
                decodeEntry(seed, text, 0xa, PARSE_ENTRY_KEYS)
            }

        /**
         * The first entry is firstChunk chars long, and each later entry is preceded by one char
         * whose code gives its length. For example, with chunk 2 and data "xy" followed by a char
         * of code 1 and then "z", the entries are "xy" and "z". When firstData runs out, the same
         * walk covers secondData with its own chunk and seed, and then the loop stops. count must
         * cover every entry, and the unchecked cast assumes all slots are filled.
         */
        private fun decodeTable(
            count: Int,
            firstData: String,
            firstChunk: Int,
            firstSeed: Int,
            secondData: String,
            secondChunk: Int,
            secondSeed: Int,
            decode: (Int, String) -> String
        ): Array<String> {
            val table = arrayOfNulls<String>(count)
            var index = 0
            var data = firstData
            var chunk = firstChunk
            var seed = firstSeed
            var offset = 0
            var lastPart = false
            while (true) {
                table[index++] = decode(seed, data.substring(offset, offset + chunk))
                offset += chunk
                if (offset < data.length) {
                    // each further entry is prefixed with its length
                    chunk = data[offset].code
                    offset++
                    continue
                }
                if (lastPart) {
                    break
                }
                data = secondData
                chunk = secondChunk
                seed = secondSeed
                offset = 0
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * One-char entries are first XORed with shortMask. Each char is then XORed with seed xor
         * keys[position % 7]. For example, seed 100 and key 6 at position 0 give the mask 98, and
         * position 7 reuses key index 0.
         */
        private fun decodeEntry(seed: Int, text: String, shortMask: Int, keys: IntArray): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (position in chars.indices) {
                chars[position] = (chars[position].code xor (seed xor keys[position % 7])).toChar()
            }
            // Interning makes equal decoded texts share one String instance.
            return String(chars).intern()
        }
    }
}
