/*
 * Turns a connected MCP client's tool and resource lists into conflated channels, fetching every
 * page and fetching again when the server reports a change. Each public function reads the server
 * capabilities first, then starts a producer in the given scope. That producer sends an empty list
 * if the capability is missing, and the full list otherwise. If the server advertises listChanged,
 * it registers a notification handler that resends the full list and stays open until the channel
 * closes. Conflation keeps only the most recent unread list.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesResult
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsResult
import io.modelcontextprotocol.kotlin.sdk.types.Method
import io.modelcontextprotocol.kotlin.sdk.types.PaginatedRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.Resource
import io.modelcontextprotocol.kotlin.sdk.types.ResourceListChangedNotification
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolListChangedNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.produce

private val Client.checkServerCapabilities: ServerCapabilities
  get() = serverCapabilities ?: error("Client is not connected yet")

fun Client.listToolsIn(cs: CoroutineScope): ReceiveChannel<List<Tool>> {
  // Read before the producer starts, so an unconnected client throws to the caller rather than
  // failing inside the coroutine.
  val toolCapabilities = checkServerCapabilities.tools
  return cs.produce(capacity = Channel.CONFLATED) {
    if (toolCapabilities == null) {
      send(emptyList())
      return@produce
    }

    send(listAllTools())

    // Without listChanged the producer ends after one send, which closes the channel.
    if (toolCapabilities.listChanged == true) {
      setNotificationHandler<ToolListChangedNotification>(Method.Defined.NotificationsToolsListChanged) {
        // The refetch runs as a child of the producer scope, so it is cancelled together with the
        // producer.
        async { send(listAllTools()) }
      }

      // Suspends until the channel is closed or cancelled, then removes the handler so later
      // notifications stop triggering refetches.
      awaitClose {
        removeNotificationHandler(Method.Defined.NotificationsToolsListChanged)
      }
    }
  }
}

private suspend fun Client.listAllTools(): List<Tool> {
  val accumulator = mutableListOf<Tool>()
  var pageResult: ListToolsResult
  var cursor: String? = null

  // The first request has a null cursor, and the loop repeats until a page has no nextCursor. For
  // example, three pages need two cursors.
  do {
    pageResult = listTools(ListToolsRequest(PaginatedRequestParams(cursor)))

    accumulator += pageResult.tools
    cursor = pageResult.nextCursor
  } while (cursor != null)

  return accumulator
}

fun Client.listResourcesIn(cs: CoroutineScope): ReceiveChannel<List<Resource>> {
  val resourceCapabilities = checkServerCapabilities.resources
  return cs.produce(capacity = Channel.CONFLATED) {
    if (resourceCapabilities == null) {
      send(emptyList())
      return@produce
    }

    send(listAllResources())

    if (resourceCapabilities.listChanged == true) {
      setNotificationHandler<ResourceListChangedNotification>(Method.Defined.NotificationsResourcesListChanged) {
        async { send(listAllResources()) }
      }

      awaitClose {
        removeNotificationHandler(Method.Defined.NotificationsResourcesListChanged)
      }
    }
  }
}

private suspend fun Client.listAllResources(): List<Resource> {
  val accumulator = mutableListOf<Resource>()
  var pageResult: ListResourcesResult
  var cursor: String? = null
  // Same paging as listAllTools, applied to resources.
  do {
    pageResult = listResources(ListResourcesRequest(PaginatedRequestParams(cursor)))

    accumulator += pageResult.resources
    cursor = pageResult.nextCursor
  } while (cursor != null)

  return accumulator
}
