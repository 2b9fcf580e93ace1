/*
 * Polls every two seconds for the Air instances of installed Air channels and publishes a map from
 * channel to status. Each poll reads the dock address from the caches folder and lists the dock's
 * ships over HTTP. It then maps each ship's workspace to a channel through
 * workspace-to-channel.txt and asks the workspace itself for its link and users. Shutdown finds
 * the channel's ships the same way and posts to each with the token read from the folder.
 */
package com.jetbrains.toolbox.air.core

import com.jetbrains.toolbox.air.AirStatus
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.dispatcher
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Tracks the running Air instances through the dock HTTP API that Air announces in its caches
 * folder (dock.address, dock.csrftoken, dock.lock), as the Fleet status manager does for Fleet.
 * Only the channels that [toolManager] knows as Air installations are reported.
 */
internal class AirStatusManagerImpl(
  private val fileSystem: FileSystem,
  private val toolManager: ToolManager,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  scope: CoroutineScope,
) : AirStatusManager {

  /**
   * Each poll replaces the whole map, so readers only ever see a complete poll result.
   */
  private val statuses = MutableStateFlow<Map<ChannelId, AirStatus>>(emptyMap())

  override val status: StateFlow<Map<ChannelId, AirStatus>> = statuses.asStateFlow()

  /**
   * Resolved once at construction. The files below are reread on every call, so a dock that starts
   * or stops later is picked up.
   */
  private val cachesDir: Path = airCachesDir()
  private val dockAddressFile = cachesDir / "dock.address"
  private val dockCsrfTokenFile = cachesDir / "dock.csrftoken"
  private val dockLockFile = cachesDir / "dock.lock"
  private val workspaceToChannel = cachesDir / "workspace-to-channel.txt"

  /**
   * Unknown keys are skipped, so extra fields in the dock's JSON do not fail decoding.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /**
   * Built on first use, so no client exists until a poll finds an Air channel and an announced
   * dock. A one-second connect timeout and HTTP/1.1 without retry keep a missing dock from holding
   * up the poll.
   */
  private val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .readTimeout(5.seconds)
      .connectTimeout(1.seconds)
      .callTimeout(Duration.ZERO)
      .dispatcher(dispatcher)
      .protocols(listOf(Protocol.HTTP_1_1))
      .retryOnConnectionFailure(false)
      .build()
  }

  init {
    backgroundTaskScheduler.scheduleRepeatingTask(scope, BackgroundTaskScheduler.TaskSchedule.Strict(2.seconds)) {
      // A failed poll clears every channel's status until the next poll succeeds.
      statuses.value = runCatching { poll() }
        .onFailure { Logger.info(it, "Can't fetch Air status") }
        .getOrNull() ?: emptyMap()
    }
  }

  /**
   * The channels whose tool in the tool manager's current model is Air.
   */
  private fun airChannels(): Set<ChannelId> =
    toolManager.model.value.filterValues { it.tool.toolId == WellKnownApplications.air }.keys

  private suspend fun poll(): Map<ChannelId, AirStatus> {
    val airChannels = airChannels()
    // Returns before touching any file or the network when no Air channel is installed.
    if (airChannels.isEmpty()) return emptyMap()
    // Null when dock.lock or dock.csrftoken is missing, or when dock.address is blank or
    // unreadable.
    val address = hostAddress() ?: return emptyMap()
    val mapping = workspaceChannelMapping()
    // A non-success response yields an empty map. A network error, or a ship state missing
    // workspaceId, host or port, throws instead, and the init block then clears all statuses.
    val ships = get("$address$SHIPS_PATH")?.let { json.decodeFromString<Map<String, ShipDto>>(it) } ?: return emptyMap()
    // Ships without a workspace, or whose workspace maps to no installed Air channel, are left out.
    return ships.values.mapNotNull { it.shipState }.mapNotNull { shipState ->
      val channelId = mapping[shipState.workspaceId]?.takeIf { it in airChannels } ?: return@mapNotNull null
      // For example, host "h" and port 8080 give "h:8080", so the link is fetched from
      // "h:8080/url".
      val workspaceUrl = "${shipState.workspaceHost}:${shipState.workspacePort}"
      val link = get("$workspaceUrl$URL_PATH") ?: return@mapNotNull null
      // A ship whose /url or /usage request answers with a non-success status is dropped.
      val usage = get("$workspaceUrl$USAGE_PATH")?.let { json.decodeFromString<UsageInfoDto>(it) } ?: return@mapNotNull null
      val users = usage.users.map { AirStatus.UserInfo(it.name, it.firstSeenUTC, it.lastSeenUTC, it.gone) }
      // The error is always null in statuses built here. When two ships map to the same channel,
      // toMap keeps the later one.
      channelId to AirStatus(shipState.workspaceId, link, null, users)
    }.toMap()
  }

  /**
   * Returns false without any request when the dock is not announced or no workspace maps to
   * channelId.
   */
  override suspend fun shutdown(channelId: ChannelId): Boolean {
    val address = hostAddress() ?: return false
    val token = csrfToken() ?: return false
    val workspaceIds = workspaceChannelMapping().filterValues { it == channelId }.keys
    if (workspaceIds.isEmpty()) return false
    val ships = runCatching { get("$address$SHIPS_PATH")?.let { json.decodeFromString<Map<String, ShipDto>>(it) } }
      .onFailure { Logger.warn(it, "Failed to read Air ships") }
      .getOrNull() ?: return false
    // Asks each ship that runs one of the channel's workspaces until one accepts.
    return ships.filterValues { it.shipState?.workspaceId in workspaceIds }.keys.any { shipId ->
      runCatching { post("$address$SHIPS_PATH/$shipId$SHUTDOWN_PATH", token) }
        .onFailure { Logger.warn(it, "Failed to shutdown Air") }
        .getOrNull() == true
    }
  }

  private fun workspaceChannelMapping(): Map<String, ChannelId> {
    // A missing file means no workspace maps to any channel.
    if (!fileSystem.exists(workspaceToChannel)) return emptyMap()
    // each line is "<workspaceId> <channelId>"
    return fileSystem.read(workspaceToChannel) { readUtf8() }.lines().filter { it.isNotBlank() }.associate { line ->
      val (workspaceId, channelId) = line.trim().split(" ")
      // Fields after the second are ignored. A workspace listed twice keeps its later channel.
      workspaceId to ChannelId(channelId)
    }
  }

  /**
   * The dock counts as announced only while both its lock file and its token file exist.
   */
  private fun dockAnnounced(): Boolean = fileSystem.exists(dockLockFile) && fileSystem.exists(dockCsrfTokenFile)

  private fun hostAddress(): String? =
    if (!dockAnnounced()) null
    else runCatching { fileSystem.read(dockAddressFile) { readUtf8().trim() } }.getOrNull()?.takeIf { it.isNotBlank() }

  private fun csrfToken(): String? =
    if (!dockAnnounced()) null
    else runCatching { fileSystem.read(dockCsrfTokenFile) { readUtf8().trim() } }.getOrNull() ?: ""

  /** The body of a successful GET, or null. */
  private suspend fun get(url: String): String? = withContext(Dispatchers.IO) {
    // execute blocks, hence the IO dispatcher, and use closes the response. IO errors propagate to
    // the caller.
    httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
      if (response.isSuccessful) response.body.string() else null
    }
  }

  private suspend fun post(url: String, token: String): Boolean = withContext(Dispatchers.IO) {
    // The POST has an empty text/plain body. Only the path names the ship to stop.
    val request = Request.Builder().url(url)
      .header(CSRF_TOKEN_HEADER, token)
      .post("".toRequestBody("text/plain".toMediaType()))
      .build()
    httpClient.newCall(request).execute().use { it.isSuccessful }
  }

  /**
   * shipState defaults to null, so a ship without one still decodes and is skipped by both poll
   * and shutdown.
   */
  @Serializable
  private data class ShipDto(val shipState: ShipStateDto? = null)

  @Serializable
  private data class ShipStateDto(val workspaceId: String, val workspaceHost: String, val workspacePort: Int)

  @Serializable
  private data class UsageInfoDto(val users: List<UserInfoDto>)

  @Serializable
  private data class UserInfoDto(val name: String, val firstSeenUTC: Long, val lastSeenUTC: Long, val gone: Boolean)

  /**
   * SHIPS_PATH and SHUTDOWN_PATH are appended to the dock address, while URL_PATH and USAGE_PATH
   * go to a workspace's host and port.
   */
  private companion object {
    const val SHIPS_PATH = "/ships"
    const val URL_PATH = "/url"
    const val USAGE_PATH = "/usage"
    const val SHUTDOWN_PATH = "/shutdown"
    const val CSRF_TOKEN_HEADER = "X-CSRF-Token"
  }
}
