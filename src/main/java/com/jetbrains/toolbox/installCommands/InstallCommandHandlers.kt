package com.jetbrains.toolbox.installCommands

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** Joins the organization whose machine configuration the command names. */
interface JoinTbeCommandHandler {
  suspend fun handle(installCommand: InstallCommand.JoinTbe)
}

/** Joins the organization and then its code-with-me session. */
interface JoinCwmInTbeCommandHandler {
  suspend fun handle(installCommand: InstallCommand.JoinCwmInTbe)
}

/** Joins a public code-with-me session. */
interface JoinPublicCwmCommandHandler {
  suspend fun handle(installCommand: InstallCommand.JoinPublicCwm)
}

/**
 * Runs the install commands the app was started with, each by its handler, in [coroutineScope].
 * A command no handler takes is logged and skipped.
 */
class InstallCommandHandlers(
  private val joinTbeHandler: JoinTbeCommandHandler,
  private val joinCwmInTbeHandler: JoinCwmInTbeCommandHandler,
  private val joinPublicCwmHandler: JoinPublicCwmCommandHandler,
  private val coroutineScope: CoroutineScope,
) {
  /** [daemonMode] tells whether the app runs without its window (it is logged with each command). */
  fun handle(commands: InstallCommands, daemonMode: Boolean) {
    commands.commands.forEach { command ->
      Logger.info("Running install command ${command::class.simpleName} (daemon mode: $daemonMode)")
      coroutineScope.launch {
        try {
          when (command) {
            is InstallCommand.JoinTbe -> joinTbeHandler.handle(command)
            is InstallCommand.JoinCwmInTbe -> joinCwmInTbeHandler.handle(command)
            is InstallCommand.JoinPublicCwm -> joinPublicCwmHandler.handle(command)
            is InstallCommand.DownloadToolsCommand -> Logger.warn("No handler takes install command ${command::class.simpleName}")
          }
        } catch (e: Exception) {
          Logger.error(e, "Install command ${command::class.simpleName} failed")
          throw e
        }
      }
    }
  }
}
