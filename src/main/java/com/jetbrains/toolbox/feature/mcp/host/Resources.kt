package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpClientResource
import org.tinylog.kotlin.Logger

/**
 * The resources of every client linked to [host], by URI. A URI that several clients offer is kept
 * for the first of them (in link order), and the others are left out with a warning.
 */
internal fun resources(host: McpHost): Map<String, McpClientResource> = buildMap {
  for (link in McpHostServerLink.hostServerLinks(host)) {
    val client = link.clientConnection?.client ?: continue
    for (resource in client.resources) {
      if (containsKey(resource.uri)) {
        Logger.warn("Resource '${resource.uri}' is offered by several MCP servers; only the first is available")
        continue
      }
      put(resource.uri, McpClientResource(client, resource))
    }
  }
}
