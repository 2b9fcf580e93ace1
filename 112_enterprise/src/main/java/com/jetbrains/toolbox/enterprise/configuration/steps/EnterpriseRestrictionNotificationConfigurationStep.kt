/*
 * Defines a configuration step that hands a tool instance, plus the notification and build number
 * captured at construction, to EnterpriseToolInstanceUpdater and returns the instance the updater
 * produces; the step itself only logs and delegates.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

/**
 * This step updates the tool instance with a restriction notification for the IDE build.
 */
class EnterpriseRestrictionNotificationConfigurationStep(
  private val ideExpiration: ToolNotification?,
  private val resolvedForBuild: BuildNumber?,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater
) : EnterpriseToolConfigurationStep {

  /**
   * Adds a restriction notification to the tool instance.
   */
  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    // The cast throws ClassCastException for any tool that is not an EphemeralTool, so the step
    // requires ephemeral tools; here the cast value only feeds the log label.
    val tool = toolInstance.tool as EphemeralTool
    Logger.info("Applying restriction notification $ideExpiration to ${displayNameWithVersion(toolInstance.channel, tool)}")

    // Both nullable values are forwarded unchanged; the step holds only its constructor values, so
    // every run passes the same notification and build to the updater.
    return enterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(toolInstance,
                                                                                       ideExpiration,
                                                                                       resolvedForBuild)
  }
}
