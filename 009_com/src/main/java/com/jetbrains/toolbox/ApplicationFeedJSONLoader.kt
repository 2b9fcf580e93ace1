/*
 * Turns a signed, XZ-compressed JSON feed stream into a FeedV1. The stream first passes through
 * the signature manager, whose callback decompresses it, decodes a JSON tree and hands a top-level
 * object to a JsonFeedParser built once per loader. Undecodable or non-object input ends in
 * errorResult, and a successful parse is logged with its item counts before being returned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.JsonFeedParser
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.isValid
import java.io.InputStream
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream

/** A class responsible for loading feed(s) from JSON. */
class ApplicationFeedJSONLoader(
    private val signatures: SignatureManager, capabilities: Capabilities, linkUpdater: LinkUpdater
) {
    /**
     * The parser's osFilter is acceptOS and its feedFilter is isValid. Its location and feed
     * mappers both wrap the same linkUpdater given to the constructor.
     */
    private val feedParser = JsonFeedParser {
        this.capabilities = capabilities
        this.osFilter = ::acceptOS
        this.feedFilter = RemoteFeedItem::isValid
        this.locationMapper = FeedLocationMapper(linkUpdater)
        this.feedMapper = FeedMapper(linkUpdater)
    }

    fun parse(urlToLog: String, data: InputStream): FeedV1 {
        return signatures.consumeAndVerify(data) {
            val tree = try {
                XZInputStream(it).use { stream -> jsonx.decodeFromStream<JsonElement>(stream) }
            } catch (t: Throwable) {
                Logger.debug(t, "Failed to parse JSON document. ${t.message}")
                return@consumeAndVerify errorResult("Failed to parse JSON. ${t.message}", t)
            }
            // A JSON array or primitive decodes without error, so the top-level object shape has
            // to be checked separately.
            if (tree !is JsonObject) {
                Logger.debug("Failed to parse JSON document: JSON Object was expected, but was $tree")
                return@consumeAndVerify errorResult("Failed to parse JSON document: JSON Object was expected")
            }
            val parsed = feedParser.parse(tree)
            Logger.debug(
                "Parsed feed from $urlToLog: feed generation time: ${parsed.feedGenerationTime}, includes: ${parsed.includedFeeds.size}, items: ${parsed.feedItems.size}, services: ${parsed.services.size}, plugins: ${parsed.plugins.size}, patches: ${parsed.patches.size}"
            )
            parsed
        }
    }
}
