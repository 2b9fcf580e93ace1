/*
 * Extension helpers let a ToolInfoEntity find its launch request, decide whether a new launch may
 * be requested, and create one inside a ChangeScope; canRequestLaunch relies on the
 * toolLaunchRequest lookup.
 */
@file:JvmName("ToolLaunchRequestEntityKt")

package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

fun ToolInfoEntity.toolLaunchRequest(): ToolLaunchRequestEntity? {
  return ToolLaunchRequestEntity.findByToolInfo(this)
}

fun ToolInfoEntity.canRequestLaunch(): Boolean {
  return when (toolLaunchRequest()?.status) {
    // No request found for this tool, so nothing blocks a launch.
    null -> true

    ToolLaunchRequestEntity.Status.RUNNING,
    ToolLaunchRequestEntity.Status.ERROR,
    ToolLaunchRequestEntity.Status.LAUNCHING
      -> false

    // A failed launch may be retried, so LAUNCH_FAILED is the only status that allows a new
    // request.
    ToolLaunchRequestEntity.Status.LAUNCH_FAILED -> true
  }
}

/**
 * Requests a launch of this tool; see [ToolLaunchRequestEntity.requestLaunch].
 */
context(_: ChangeScope)
fun ToolInfoEntity.requestLaunch(): ToolLaunchRequestEntity = ToolLaunchRequestEntity.requestLaunch(this)
