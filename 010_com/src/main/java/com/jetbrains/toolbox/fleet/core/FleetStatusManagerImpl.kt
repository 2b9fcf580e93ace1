/*
 * Polls the Fleet Dock HTTP API every two seconds and publishes each running workspace's URL and
 * users, keyed by channel. The dock's address and CSRF token come from files in the Fleet caches
 * directory, and a workspace-to-channel file maps workspace ids to channels. Each poll reads the
 * address, lists ships, maps each ship's workspace to a channel, then asks the ship for its URL
 * and usage. `shutdown` and `openUri` read the same files, then POST to the dock with the token.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.fleet.FleetStatus
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.fleet.core.dto.ShipDto
import com.jetbrains.toolbox.fleet.core.dto.UsageInfoDto
import com.jetbrains.toolbox.network.dispatcher
import com.jetbrains.toolbox.tools.ProjectPath
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Tracks running Fleet instances through the Fleet Dock HTTP API.
 */
internal class FleetStatusManagerImpl(
  private val fileSystem: FileSystem,
  scope: CoroutineScope
) : FleetStatusManager {

  /**
   * Single mutable source of state; `toolStatusPerChannel` and `status` are read-only views of it,
   * and only the polling loop writes it.
   */
  private val ideStatuses = MutableStateFlow<Map<ChannelId, FleetStatus>>(emptyMap())

  /**
   * Entries built by `status()` always carry a null error, so every channel present maps to
   * RUNNING.
   */
  override val toolStatusPerChannel = ideStatuses.mapState { map ->
    map.mapValues { (_, status) -> if (status.error != null) ToolStatus.ERROR else ToolStatus.RUNNING }
  }

  override val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>> = SingleStateFlow(emptyMap())

  init {
    scope.launch {
      while (true) {
        // A failed poll is logged and replaced by an empty map, so a dock outage clears every
        // channel instead of keeping stale entries.
        val statuses = resultOf { this@FleetStatusManagerImpl.status() }
          .onFailure { Logger.info(it, "Can't fetch Fleet status") }
          .getOrNull() ?: emptyMap()
        ideStatuses.emit(statuses)
        // The loop has no exit of its own; it stops only when `scope` is cancelled.
        delay(2.seconds)
      }
    }
  }

  override val status: StateFlow<Map<ChannelId, FleetStatus>> = ideStatuses.asStateFlow()

  private val TIMEOUT = 5.seconds

  private val SHIPS_PATH = "/ships"
  private val URL_PATH = "/url"
  private val USAGE_PATH = "/usage"
  private val SHUTDOWN_PATH = "/shutdown"
  private val HANDLE_URL = "/handleFleetUrl"

  private val cachesDir = fleetCachesDir()
  private val dockAddressFile = cachesDir.resolve("dock.address")
  private val dockCsrfTokenFile = cachesDir.resolve("dock.csrftoken")
  private val dockLockFile = cachesDir.resolve("dock.lock")
  private val workspaceToChannel = cachesDir.resolve("workspace-to-channel.txt")

  /**
   * Built on first use, so nothing is created until the first request.
   */
  private val httpClient: OkHttpClient by lazy { createHttpClient() }

  /**
   * Unknown keys are skipped so extra fields in dock responses don't fail decoding.
   */
  private val json = Json {
    ignoreUnknownKeys = true
  }

  /**
   * Returns empty when the dock files are missing or the ships request returns null. A ship is
   * dropped when it has no state, its workspace is not in the mapping, or its URL or usage request
   * returns null. If two ships map to the same channel, `toMap` keeps the later one.
   */
  private suspend fun status(): Map<ChannelId, FleetStatus> {
    val address = getHostAddress() ?: return emptyMap()
    val shipsJson = httpClient.get("${address}${SHIPS_PATH}") ?: return emptyMap()
    val mapping = getWorkspaceChannelIdMapping()
    val ships: Map<String, ShipDto> =
      resultOf { json.decodeFromString<Map<String, ShipDto>>(shipsJson) }
        .onFailure { Logger.warn(it, "Failed to decode Fleet response + $shipsJson") }
        .getOrNull() ?: emptyMap()
    return ships.values.mapNotNull { it.shipState }.mapNotNull { shipState ->
      val channelId = mapping[shipState.workspaceId]?.value ?: return@mapNotNull null
      val workspaceId = shipState.workspaceId
      val url = httpClient.get("${shipState.workspaceHost}:${shipState.workspacePort}$URL_PATH") ?: return@mapNotNull null
      // A malformed usage body throws out of `status()` and empties the whole poll result, not
      // just this ship.
      val usageInfoDto = httpClient.get("${shipState.workspaceHost}:${shipState.workspacePort}$USAGE_PATH")
        ?.let { json.decodeFromString<UsageInfoDto>(it) } ?: return@mapNotNull null
      val users = usageInfoDto.users.map {
        FleetStatus.UserInfo(it.name, it.firstSeenUTC, it.lastSeenUTC, it.gone)
      }
      ChannelId(channelId) to FleetStatus(workspaceId, url, null, users)
    }.toMap()
  }

  /**
   * Throws UnsupportedOperationException when no workspace maps to `channelId`. Returns false when
   * the dock files are absent. A malformed ships body throws instead of returning false.
   */
  override suspend fun shutdown(channelId: ChannelId): Boolean {
    val mapping = getWorkspaceChannelIdMapping()
    val workspaceId = mapping.entries.firstOrNull { it.value == channelId }?.key
                      ?: throw UnsupportedOperationException()
    val address = getHostAddress() ?: return false
    val token = getCsrfToken() ?: return false
    val shipsJson = httpClient.get("${address}${SHIPS_PATH}") ?: return false
    val ships: Map<String, ShipDto> =
      json.decodeFromString<Map<String, ShipDto>>(shipsJson)
    // Tries every ship of the workspace until one of them accepts the shutdown request
    return ships.filterValues { it.shipState?.workspaceId == workspaceId }.keys.any { shipId ->
      resultOf {
        val shutdownUri = "${address}${SHIPS_PATH}/${shipId}${SHUTDOWN_PATH}"
        httpClient.post(shutdownUri, token)
      }
        .onFailure { Logger.warn(it, "Failed to shutdown Fleet") }
        .getOrNull() == true
    }
  }

  private fun getWorkspaceChannelIdMapping(): Map<String, ChannelId> {
    return when {
      fileSystem.exists(workspaceToChannel) -> {
        val mapping = fileSystem.source(workspaceToChannel).buffer().use {
          it.readUtf8()
        }
        mapping.lines().asSequence().filter { it.isNotBlank() }.associate { workspaceToIdLine ->
          // each line is "<workspaceId> <channelId>"
          val (workspaceId, channelId) = workspaceToIdLine.split(" ")
          workspaceId to ChannelId(channelId)
        }
      }
      else -> emptyMap()
    }
  }

  /**
   * A zero call timeout sets no overall limit, so only the 1 s connect and 5 s read limits bound a
   * request. Failed connections are not retried.
   */
  private fun createHttpClient() =
    OkHttpClient.Builder()
      .readTimeout(TIMEOUT)
      .connectTimeout(1.seconds)
      .callTimeout(Duration.ZERO)
      .dispatcher(dispatcher)
      .protocols(listOf(Protocol.HTTP_1_1))
      .retryOnConnectionFailure(false)
      .build()

  private fun getHostAddress(): String? =
    when {
      // The address is read only while both the lock and token files exist. An unreadable or blank
      // address file yields null.
      fileSystem.exists(dockLockFile) && fileSystem.exists(dockCsrfTokenFile) ->
        resultOf {
          fileSystem.source(dockAddressFile).buffer().use {
            it.readUtf8().trim()
          }
        }.getOrNull()?.takeIf { it.isNotBlank() }

      else -> null
    }

  private fun getCsrfToken(): String? =
    when {
      fileSystem.exists(dockLockFile) && fileSystem.exists(dockCsrfTokenFile) ->
        resultOf { fileSystem.source(dockCsrfTokenFile).buffer().use { it.readUtf8().trim() } }.getOrNull() ?: ""

      else -> null
    }

  override suspend fun openUri(uri: URI): Boolean {
    Logger.info("Trying to open Fleet with dock api, uri: $uri")

    val address = (getHostAddress() ?: return false)
    Logger.info("Host address is present: $address")
    // Any throwable from the POST turns into false. The call's result is ignored, so true means
    // only that no exception was thrown.
    try {
      val token = (getCsrfToken() ?: return false)
      val handleUrl = "${address}${HANDLE_URL}"
      Logger.info("Calling Fleet Dock HTTP API /$HANDLE_URL with body '$uri'")
      httpClient.post(handleUrl, token, uri.toString())
    } catch (e: Throwable) {
      Logger.info(e) { "Can't send a notification to the already running Fleet" }
      return false
    }
    return true
  }
}
