/*
 * Pushes IDE restrictions derived from the tools' IDE expiration notifications. For each queried
 * IDE mode that maps to a distinct pusher, it builds one request per tool instance whose app type
 * and build have matching options. It then hands the whole list to that pusher.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseIdeModesProvider
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.ToolNotificationKind
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.jetbrains.annotations.VisibleForTesting

/**
 * Turns the tools' IDE expiration notifications into IDE restrictions and sends them
 * through the general pusher or the frontend pusher, depending on the queried IDE mode.
 */
internal class IdeRestrictionFacade(
  private val generalPusher: IdeRestrictionPusher,
  private val frontendPusher: IdeRestrictionPusher,
  private val enterpriseIdeModesProvider: EnterpriseIdeModesProvider,
  private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
) {

  suspend fun pushRestrictions(
    toolInstances: Map<ChannelId, ToolInstance>,
    options: Map<AppTypeAndBuild, ToolV2>,
  ) {
    // Modes that share a pusher are collapsed first, so each pusher is called once per push, with
    // requests computed for the first mode that selected it.
    pushersFor(enterpriseIdeModesProvider.ideModesToBeQueried).forEach { (ideRestrictionPusher, queriedMode) ->
      ideRestrictionPusher.pushRestrictions(requestsFor(toolInstances, options, queriedMode))
    }
  }

  /**
   * Tool instances without matching options are dropped, so the result can be shorter than the
   * input map, or empty.
   */
  @VisibleForTesting
  fun requestsFor(
    toolInstances: Map<ChannelId, ToolInstance>,
    options: Map<AppTypeAndBuild, ToolV2>,
    ideMode: EnterpriseIdeMode,
  ): List<IdeRestrictionRequest> =
    toolInstances
      .mapNotNull { (channelId, toolInstance) ->
        payloadFor(toolInstance, options, ideMode)?.let { payload ->
          IdeRestrictionRequest(channelId, toolInstance, payload)
        }
      }

  /**
   * Order of the input modes decides which mode survives deduplication; pushers are compared with
   * equals.
   */
  @VisibleForTesting
  fun pushersFor(ideModes: List<EnterpriseIdeMode>): List<Pair<IdeRestrictionPusher, EnterpriseIdeMode>> =
    ideModes
      .map {
        pusherFor(it) to it
      }
      .distinctBy { (pusher, _) ->
        pusher
      }

  private fun pusherFor(ideMode: EnterpriseIdeMode): IdeRestrictionPusher =
    when (ideMode) {
      EnterpriseIdeMode.Local, EnterpriseIdeMode.RdBackend -> generalPusher
      EnterpriseIdeMode.RdClient -> frontendPusher
    }

  @VisibleForTesting
  fun payloadFor(
    toolInstance: ToolInstance,
    options: Map<AppTypeAndBuild, ToolV2>,
    ideMode: EnterpriseIdeMode,
  ): IdeRestrictionDto? {
    // Key built without an explicit mode; the mode-specific key is derived from it by copy below.
    val effectiveOptionsWithMode = AppTypeAndBuild(
      enterpriseAppTypeProvider.provideAppTypeFromExtension(toolInstance),
      toolInstance.tool.buildNumber,
    )
    // First try options for this exact mode. Falling back to the mode-less key is allowed only for
    // Local. For RdBackend or RdClient, a missing mode entry therefore gives null.
    val effectiveTool =
      options[effectiveOptionsWithMode.copy(ideMode = ideMode)]
        ?: options[effectiveOptionsWithMode]
          .takeIf { ideMode == EnterpriseIdeMode.Local }

    // so if we receive rd tool without specific rd options, or nonrd tool without usual options
    if (effectiveTool == null) {
      return null
    }

    // A matching tool without an expiration notification still yields a non-null DTO, carrying a
    // null restriction, so a request is still sent for it.
    return effectiveTool.notifications.ideExpiration.toIdeRestrictionDto()
  }

  /**
   * Receiver may be null; the result is then a DTO with no restriction rather than null.
   */
  private fun ToolNotification?.toIdeRestrictionDto() =
    IdeRestrictionDto(
      this?.let {
        IdeRestriction(it.description, it.deadline, it.kind.toIdeRestrictionKind())
      }
    )

  private fun ToolNotificationKind.toIdeRestrictionKind(): IdeRestrictionKind =
    when (this) {
      ToolNotificationKind.STOP_WORKING -> IdeRestrictionKind.STOP_WORKING
      ToolNotificationKind.UNKNOWN -> IdeRestrictionKind.UNKNOWN
    }
}
