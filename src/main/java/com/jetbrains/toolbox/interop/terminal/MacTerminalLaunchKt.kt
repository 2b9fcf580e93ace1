/*
 * Turns a launch request into a script file and asks the workspace to open it with the chosen
 * terminal bundle. handOffToMacTerminal builds the script with the content type's suffix, then
 * delegates to handOffMacCommandFile, which maps the open result to a launch result and owns
 * cleanup of the file.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import java.nio.file.Path

/**
 * Writes the generated commands into a script and opens it with the terminal app.
 */
internal suspend fun handOffToMacTerminal(
  workspace: MacApplicationWorkspace,
  launch: MacTerminalLaunch,
  request: TerminalLaunchRequest
): TerminalLaunchResult {
  val script =
    createUnixTerminalScript(
      request,
      launch.contentType.scriptSuffix
    )
  return handOffMacCommandFile(
    workspace = workspace,
    applicationBundleId = launch.terminal.bundleId,
    application = launch.terminal.application,
    commandFile = script
  )
}

internal suspend fun handOffMacCommandFile(
  workspace: MacApplicationWorkspace,
  applicationBundleId: String,
  application: TerminalApplication,
  commandFile: Path
): TerminalLaunchResult {
  // Set only on Accepted, so the finally block deletes the file on rejection or on any exception
  // thrown by openFile, and leaves an accepted file for the terminal.
  var handedOff = false
  try {
    return when (
      val result =
        workspace.openFile(applicationBundleId, commandFile)
    ) {
      MacOpenResult.Accepted -> {
        handedOff = true
        TerminalLaunchResult.HandedOff(application.id)
      }

      is MacOpenResult.Rejected ->
        TerminalLaunchResult.Failed(
          TerminalLaunchFailureReason.LAUNCH_REJECTED,
          result.cause
        )
    }
  } finally {
    if (!handedOff) {
      deleteScriptBestEffort(commandFile)
    }
  }
}
