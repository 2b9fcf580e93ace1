package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId
import io.ktor.client.HttpClient
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.nio.file.Files
import kotlin.io.path.writeBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * Reads the plugin marketplace at [MarketplaceInstance.url] (written from its callers: the plugins
 * provider and the icon fetch). The plugin list and the updates are GraphQL queries posted to that
 * address, asking for the fields of their DTOs; icons are image files under `icons/<plugin id>`,
 * a release's zip is at `plugin/download?updateId=<update id>`.
 * A failed request throws, and the callers report it.
 */
class MarketplacePluginFetcher(
  private val httpClient: HttpClient,
  private val imageManager: ImageManager,
) {
  private val json = Json { ignoreUnknownKeys = true }

  /** The plugins compatible with this plugin API, each with its icons, fetched side by side in [scope]. */
  internal suspend fun fetchPlugins(instance: MarketplaceInstance, scope: CoroutineScope): MarketplacePluginsWithCount {
    val variables = buildJsonObject {
      put("minVersion", minimumCompatibleVersion.toString())
      put("maxVersion", maximumCompatibleVersion.toString())
    }
    val dto = query<MarketplacePluginsWithCountDto>(instance, "plugins", PLUGINS_QUERY, variables)
    val icons = dto.plugins.map { plugin -> scope.async { fetchPluginIcons(plugin, this@MarketplacePluginFetcher, instance) } }
      .awaitAll().toMap()
    return MarketplacePluginsWithCount(dto.total, dto.plugins.map { it.toMarketplacePlugin(icons.getValue(it.xmlId)) })
  }

  /** The newest releases of the plugins [xmlIds] names. */
  internal suspend fun fetchUpdates(instance: MarketplaceInstance, xmlIds: List<PluginId>): MarketplaceUpdatesWithCountDto {
    val variables = buildJsonObject { putJsonArray("xmlIds") { xmlIds.forEach { add(it.id) } } }
    return query(instance, "updates", UPDATES_QUERY, variables)
  }

  /** The plugin's icon for [theme], cached as an image; null when the marketplace has none. */
  internal suspend fun fetchIcon(instance: MarketplaceInstance, plugin: MarketplacePluginDto, theme: IconTheme): ImageId? {
    val response = httpClient.get("${instance.url.trimEnd('/')}/icons/${plugin.id}?theme=${theme.name.lowercase()}")
    if (!response.status.isSuccess()) return null
    val type = response.headers["Content-Type"]?.substringBefore(';') ?: "image/svg+xml"
    return imageManager.cacheImage(DataUri.from(type, response.bodyAsBytes()))
  }

  /** The zip of the release [update], saved to a temporary file; the bytes received go to [progress]. */
  suspend fun downloadPlugin(instance: MarketplaceInstance, update: MarketplacePluginUpdate, progress: ActionProgress): Path {
    val response = httpClient.get("${instance.url.trimEnd('/')}/plugin/download?updateId=${update.id}") {
      onDownload { received, total ->
        total?.let { progress.totalSteps(it, countsBytes = true) }
        progress.update(received)
      }
    }
    if (!response.status.isSuccess()) throw IOException("${update.readable}: ${instance.url} answered ${response.status}")
    val zip = Files.createTempFile("plugin-${update.xmlId.id}-", ".zip")
    zip.writeBytes(response.bodyAsBytes())
    return zip.toOkioPath()
  }

  private suspend inline fun <reified T> query(instance: MarketplaceInstance, field: String, query: String, variables: JsonObject): T {
    val response = httpClient.post(instance.url) {
      contentType(ContentType.Application.Json)
      setBody(buildJsonObject { put("query", query); put("variables", variables) }.toString())
    }
    if (!response.status.isSuccess()) throw IOException("${instance.url} answered ${response.status}")
    val data = json.decodeFromString<GraphQLResponse>(response.bodyAsText()).data
    return json.decodeFromJsonElement(data[field] ?: throw IOException("${instance.url} sent no $field"))
  }

  private companion object {
    const val PLUGINS_QUERY = "query(\$minVersion: String!, \$maxVersion: String!) { plugins(minVersion: \$minVersion, maxVersion: \$maxVersion) " +
      "{ total plugins { id xmlId name description lastUpdateDate organization { name url id verified } authors { name link } icon sourceCodeUrl } } }"
    const val UPDATES_QUERY = "query(\$xmlIds: [String!]!) { updates(xmlIds: \$xmlIds) " +
      "{ total updates { id xmlId pluginId cdate version compatibility { gte lte } } } }"
  }
}
