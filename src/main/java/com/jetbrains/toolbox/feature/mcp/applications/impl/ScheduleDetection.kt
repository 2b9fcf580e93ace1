/*
 * Runs one detection pass over the handlers that exist now, giving each its own child coroutine.
 */
package com.jetbrains.toolbox.feature.mcp.applications.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.scheduleDetection(): Job = launch {
  // This is a snapshot of current entities, so handlers added later are not picked up here.
  EntityType.all()
    .filterIsInstance<McpClientApplicationHandler>()
    .forEach { handler ->
      launch { detectSafe(handler) }
    }
}
