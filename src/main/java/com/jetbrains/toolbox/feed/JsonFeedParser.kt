/*
 * Turns a feed JSON document into a FeedV1Json. JsonFeedParser builds its Settings once and passes
 * them to parseWholeFeed, which runs one private section parser per top-level key. Section parsers
 * skip and log elements that fail, while a malformed section as a whole either fails the parse or
 * falls back to empty, depending on the section. The vararg get operator walks nested keys through
 * objects and returns null where a key is missing.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedProperties
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonx
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import com.jetbrains.toolbox.platform.tools.PluginId
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("JsonFeedParserKt")

/**
 * Parses a feed document with the settings its block sets: the app's [Settings.capabilities] that
 * items and patches must meet, the OS filter, the item filter and the mappers of included feed
 * locations and items. Without a setting, nothing is filtered or mapped.
 */
class JsonFeedParser(configure: Settings.() -> Unit = {}) {
    class Settings {
        /**
         * When null, no requirement checks run, so items and patches are kept whatever their
         * requirements say.
         */
        var capabilities: Capabilities? = null
        /**
         * Receives the "os" string of an entry's package or of a patch; false drops that element
         * quietly.
         */
        var osFilter: (String) -> Boolean = { true }
        /**
         * Sees each item after feedMapper has run, so it judges the mapped item, not the raw one.
         */
        var feedFilter: (RemoteFeedItem) -> Boolean = { true }
        var locationMapper: (FeedLocation) -> FeedLocation = { it }
        var feedMapper: (RemoteFeedItem) -> RemoteFeedItem = { it }
    }

    // Settings are applied once, here, so later parse calls all share the same filters and
    // mappers.
    private val settings = Settings().apply(configure)

    fun parse(wholeJson: JsonObject): FeedV1Json = with(settings) {
        parseWholeFeed(wholeJson, capabilities, locationMapper, osFilter, feedFilter, feedMapper)
    }

    // Reads the whole stream into memory and decodes it as UTF-8; the root must be a JSON object
    // or jsonObject throws.
    fun parse(input: InputStream): FeedV1Json = parse(getJson().parseToJsonElement(input.readBytes().decodeToString()).jsonObject)

    companion object {
        // Has no settings, so it keeps and passes through every entry and patch that decodes.
        val default = JsonFeedParser()
    }
}

private fun getJson(): Json = jsonx

/**
 * Folds the path one key at a time, so ["package", "os"] reads node.package.os; a missing key
 * yields null, but a non-object on the way makes jsonObject throw.
 */
private operator fun JsonElement?.get(vararg path: String): JsonElement? = path.fold(this) { node, part ->
    node?.jsonObject?.get(part)
}

@Throws
fun parseWholeFeed(
    wholeJson: JsonObject,
    capabilities: Capabilities?,
    locationMapper: (FeedLocation) -> FeedLocation,
    osFilter: (String) -> Boolean,
    feedFilter: (RemoteFeedItem) -> Boolean,
    feedMapper: (RemoteFeedItem) -> RemoteFeedItem,
): FeedV1Json {
    // Each section is caught separately so every failure can be gathered before deciding whether
    // to throw.
    val includesResult = runCatching {
        parseIncludes(wholeJson, locationMapper)
    }

    val feedItemsResult = runCatching {
        parseRemoteFeedItems(wholeJson, capabilities, osFilter, feedFilter, feedMapper)
    }

    val servicesResult = runCatching {
        parseServices(wholeJson)
    }

    val pluginsResult = runCatching {
        parsePlugins(wholeJson)
    }

    val patchesResult = runCatching {
        parseRemotePatches(wholeJson, capabilities, osFilter)
    }

    // Properties, po URLs and plugin hashes are optional: any failure there becomes an empty map
    // and never fails the parse.
    val propertiesResult = runCatching {
        parseProperties(wholeJson)
    }.getOrDefault(emptyMap())

    val poUrlsResult = runCatching {
        parsePoUrls(wholeJson)
    }.getOrDefault(emptyMap())

    val enterprisePluginHashesResult = runCatching {
        parseEnterprisePluginHashes(wholeJson)
    }.getOrDefault(emptyMap())


    // Only includes, feed items and patches are fatal; services and plugins failures surface later
    // from getOrThrow as their own exceptions.
    val parsingExceptions = listOfNotNull(
        includesResult.exceptionOrNull(), feedItemsResult.exceptionOrNull(), patchesResult.exceptionOrNull()
    )
    // One failure becomes the cause; with two, say includes and patches, both are attached as
    // suppressed exceptions instead.
    if (parsingExceptions.size == 1) {
        throw IllegalArgumentException(
            "Can't parse the whole feed json, see the cause", parsingExceptions.single()
        )
    } else if (parsingExceptions.size > 1) {
        val e = IllegalArgumentException("Can't parse the whole feed json, see suppressed exceptions")
        parsingExceptions.forEach { e.addSuppressed(it) }
        throw e
    }

    return FeedV1Json(
        feedGenerationTime = wholeJson["feed_generation_time"].asString(),
        includedFeeds = includesResult.getOrThrow(),
        feedItems = feedItemsResult.getOrThrow(),
        services = servicesResult.getOrThrow(),
        plugins = pluginsResult.getOrThrow(),
        patches = patchesResult.getOrThrow(),
        properties = FeedProperties(propertiesResult),
        poUrls = poUrlsResult,
        enterprisePluginHashes = enterprisePluginHashesResult
    )
}

private fun parseIncludes(wholeJson: JsonObject, locationMapper: (FeedLocation) -> FeedLocation): List<FeedLocation> {
    // A missing "feeds" key means no includes, but a non-array value throws and fails the whole
    // feed.
    val feedsArrayJson = wholeJson["feeds"] ?: return emptyList()
    if (feedsArrayJson !is JsonArray) error("expected the 'feeds' value to be an array, but ${feedsArrayJson::class.simpleName} found")
    return feedsArrayJson.mapNotNull {
        try {
            if (it !is JsonObject) error("expected an element in the 'feeds' array to be an object, but ${it::class.simpleName} found")
            val url = it["url"].asString()
            // An entry with an empty url is dropped without a log line, unlike entries that throw.
            if (url.isNotEmpty()) {
                val authenticatorJson = it["auth"]
                // The "auth" object is optional; when present it must decode as an Authenticator
                // or the entry is skipped.
                val authenticator = if (authenticatorJson != null) getJson().decodeFromJsonElement(
                    Authenticator.serializer(),
                    authenticatorJson
                ) else null
                locationMapper(FeedLocation(url, authenticator))
            } else null
        } catch (e: Exception) {
            logger.warn("Failed to parse one of the feed locations, skipping it", e)
            null
        }
    }
}

private fun parseRemoteFeedItems(
    wholeJson: JsonObject,
    capabilities: Capabilities?,
    osFilter: (String) -> Boolean,
    feedFilter: (RemoteFeedItem) -> Boolean,
    feedMapper: (RemoteFeedItem) -> RemoteFeedItem
): List<RemoteFeedItem> = buildList {
    // Inside buildList this return leaves parseRemoteFeedItems itself with an empty list.
    val itemsJson = wholeJson["entries"] ?: return emptyList()
    if (itemsJson !is JsonArray) error("expected the 'entries' value to be an array, but ${itemsJson::class.simpleName} found")
    itemsJson.forEach {
        try {
            if (it !is JsonObject) error("expected an element in the 'entries' array to be an object, but ${it::class.simpleName} found")
            // The OS filter runs before the requirement check here; for patches the order is the
            // reverse.
            if (osFilter(it["package", "os"].asString())) {
                if (capabilities != null) {
                    // An entry with no requirements object is checked against an empty one, so
                    // capabilities still decide.
                    val requirements = it["package", "requirements"]?.jsonObject ?: JsonObject(emptyMap())
                    val compatibilityResult = capabilities.checkCompatibilityIssues(requirements)
                    // Any reported issue drops the item silently, without logging.
                    if (compatibilityResult.isNotEmpty()) {
                        return@forEach
                    }
                }
                val feedItem = feedMapper(getJson().decodeFromJsonElement(RemoteFeedItem.serializer(), it))
                if (!feedFilter(feedItem)) {
                    logger.warn("Failed to parse one of the feed items: filtering feedFilter returns false, skipping it")
                    return@forEach
                }
                add(feedItem)
            }
        } catch (e: Exception) {
            logger.warn("Failed to parse one of the feed items, skipping it", e)
        }
    }
}

private fun parseServices(wholeJson: JsonObject): List<Service> {
    // A missing or non-array "services" value gives an empty list rather than an error.
    return (wholeJson["services"] as? JsonArray)?.mapNotNull {
        try {
            getJson().decodeFromJsonElement(Service.serializer(), it)
        } catch (e: Exception) {
            logger.warn("Failed to parse one of the services, skipping it", e)
            null
        }
    } ?: return emptyList()
}

private fun parsePlugins(wholeJson: JsonObject): List<Plugin> {
    return (wholeJson["plugins"] as? JsonArray)?.mapNotNull {
        try {
            getJson().decodeFromJsonElement(Plugin.serializer(), it)
        } catch (e: Exception) {
            logger.warn("Failed to parse one of the plugins, skipping it", e)
            null
        }
    } ?: return emptyList()
}

private fun parseRemotePatches(
    myJson: JsonObject, capabilities: Capabilities?, osFilter: (String) -> Boolean
): List<RemotePatchItem> {
    val patchesJson = myJson["patches"] as? JsonArray ?: return emptyList()
    return buildList {
        patchesJson.forEach { patch ->
            try {
                if (capabilities != null) {
                    // A patch that is not an object makes jsonObject throw, which only skips that
                    // patch.
                    val requirements = patch["requirements"]?.jsonObject ?: JsonObject(emptyMap())
                    val compatibilityResult = capabilities.checkCompatibilityIssues(requirements)
                    if (compatibilityResult.isNotEmpty()) {
                        return@forEach
                    }
                }
                if (osFilter(patch["os"].asString())) {
                    add(getJson().decodeFromJsonElement(RemotePatchItem.serializer(), patch))
                }
            } catch (e: Exception) {
                logger.warn("Failed to parse one of the patches, skipping it", e)
            }
        }
    }
}

private fun parseProperties(wholeJson: JsonObject): Map<String, String> {
    val propertiesArray = wholeJson["properties"] as? JsonArray ?: return emptyMap()
    val result = LinkedHashMap<String, String>()
    for (entry in propertiesArray) {
        // Entries missing "key" or "value" are skipped; a non-object entry throws out of the loop
        // and empties all properties.
        val key = entry["key"]?.asString() ?: continue
        val value = entry["value"]?.asString() ?: continue
        if (key.isNotBlank() && value.isNotBlank()) {
            // A repeated key overwrites the earlier value but keeps the position of its first
            // occurrence.
            result += key to value
        }
    }
    return result
}

private fun parsePoUrls(wholeJson: JsonObject): Map<String, String> {
    // The cast picks the vararg path operator over the map's own get; each value must be a
    // primitive, or the throw empties the map.
    return (wholeJson as JsonElement)["i18n", "gettext_po_urls"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }
        ?: emptyMap()
}

/**
 * Each key becomes a PluginId whose value must be an array of primitives, read in array order.
 */
private fun parseEnterprisePluginHashes(wholeJson: JsonObject): Map<PluginId, List<String>> {
    // Like the po URLs: a malformed value drops every hash.
    return (wholeJson["plugin_hashes_sha512"] as? JsonObject)?.entries?.associate { (id, hashes) ->
        PluginId(id) to hashes.jsonArray.map { it.jsonPrimitive.content }
    } ?: emptyMap()
}
