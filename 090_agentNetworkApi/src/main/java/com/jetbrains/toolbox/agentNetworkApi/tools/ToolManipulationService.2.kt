/*
 * Routes remote calls on ToolManipulationService to a local implementation of it: each method name
 * maps to a descriptor holding its declared return type, its named, typed parameters and an
 * invokator object. An invokator receives the service instance and a positional argument array. It
 * casts each element to the parameter type, in the order the descriptor lists the parameters, and
 * calls the matching interface method, handing the result back as Any?. The descriptors and
 * invokators are private state of the companion of the nested stub class, shared by every lookup
 * and built once with that companion. Queries mostly yield StateFlow values, actions yield Unit,
 * and the can-methods yield check-result DTOs.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AutoUpdateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcInvokator
import kotlinx.rpc.descriptor.RpcParameter
import kotlinx.rpc.descriptor.RpcType

/**
 * Marks the interface for kotlinx.rpc. The names, parameter types and return types recorded below
 * repeat those of the interface methods, so changing a method's signature means changing its
 * invokator cast and its map entry together.
 */
@Rpc
interface ToolManipulationService {

  /**
   * Implements ToolManipulationService itself and keeps, in its companion, the dispatch data for
   * every method name listed in the map.
   */
  class `$rpcServiceStub` : ToolManipulationService {

  /**
   * For each entry the map key, the name given to RpcCallable and the method its invokator calls
   * are the same string, so a lookup by name reaches the invokator for that method. The invokators
   * are declared before callableMap because the map reads them while it is being initialised.
   */
  companion object {
    /**
     * Holds the interface's package and name as a literal string, so it does not follow a rename
     * or move of the interface.
     */
    private val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService"
    /**
     * Takes no parameters, so args is never read and any array, including an empty one, gives the
     * same call. The declared result is a StateFlow<AvailableToolsListDto>, returned unchanged as
     * Any?.
     */
    private val getAvailableToolsListInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getAvailableToolsList()
      }
    }
    /**
     * Casts args[0] to a nullable ApplicationType, matching the nullable toolId parameter in the
     * map. For example, args = [null] calls getOrderedInstalledTools(null), while an element of
     * some other type fails the cast. The result is declared as a StateFlow of (RemoteChannelId,
     * ToolDescriptionDto) pairs.
     */
    private val getOrderedInstalledToolsInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getOrderedInstalledTools(args[0] as com.jetbrains.toolbox.feed.ApplicationType?)
      }
    }
    /**
     * Casts args[0] to a non-null RemoteChannelId. Unlike the previous invokator, args = [null]
     * makes the cast throw before the service is reached, and an empty array throws on the index.
     * The declared StateFlow carries a nullable ToolDescriptionDto.
     */
    private val getInstalledToolInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getInstalledTool(args[0] as RemoteChannelId)
      }
    }
    /**
     * Unpacks channelId the same way as getInstalledTool. Its declared result is not a flow but a
     * nullable Pair of ApplicationType and BuildNumber, so each call yields one value.
     */
    private val getToolInfoInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getToolInfo(args[0] as RemoteChannelId)
      }
    }
    /**
     * Ignores args. Its declared result, Flow<AutoUpdateDto>, is the only flow-typed entry in the
     * map declared as a plain Flow rather than a StateFlow.
     */
    private val getAutoUpdatesInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getAutoUpdates()
      }
    }
    /**
     * Ignores args. The declared result is a StateFlow of a map from ApplicationType to
     * FreshnessPeriodDto.
     */
    private val getToolFreshnessInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getToolFreshness()
      }
    }
    /**
     * Reads three positions in the order the map declares them: toolId, stableVersionName,
     * latestBuildNumber. For args = [t, v, b], where t is an ApplicationType, v a String and b a
     * BuildNumber, the call is install(t, v, b). Swapping v and b fails the String cast on
     * args[1]. The declared result is Unit.
     */
    private val installInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.install(args[0] as com.jetbrains.toolbox.feed.ApplicationType, 
        	args[1] as String, args[2] as BuildNumber)
      }
    }
    /**
     * Unpacks exactly like install and uses the same three parameter names, so the same argument
     * array fits both canInstall and install. The result is a PreInstallCheckResultDto.
     */
    private val canInstallInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.canInstall(args[0] as com.jetbrains.toolbox.feed.ApplicationType, 
        	args[1] as String, args[2] as BuildNumber)
      }
    }
    /**
     * Takes a single channelId at args[0]. Any elements beyond it are ignored, and the service
     * call's Unit result is returned as Any?.
     */
    private val updateInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.update(args[0] as RemoteChannelId)
      }
    }
    /**
     * Check counterpart of update, using the same one-element argument layout. The declared result
     * is a PreInstallCheckResultDto.
     */
    private val canUpdateInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.canUpdate(args[0] as RemoteChannelId)
      }
    }
    /**
     * Ignores args like the other parameterless entries and is declared to return Unit.
     */
    private val updateAllInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.updateAll()
      }
    }
    /**
     * Casts args[0] to RemoteChannelId and calls uninstall, which is declared to return Unit.
     */
    private val uninstallInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.uninstall(args[0] as RemoteChannelId)
      }
    }
    /**
     * Same one-argument shape as uninstall. A value at args[0] that is not a RemoteChannelId fails
     * the cast before cancel runs.
     */
    private val cancelInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.cancel(args[0] as RemoteChannelId)
      }
    }
    /**
     * Returns an UninstallResultDto. It is the only can-method whose declared result is not
     * PreInstallCheckResultDto.
     */
    private val canUninstallInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.canUninstall(args[0] as RemoteChannelId)
      }
    }
    /**
     * Reads two positions: args[0] as the channelId and args[1] as the BuildNumber, in the map's
     * parameter order. For args = [c, b] the call is skipUpdate(c, b), while a one-element array
     * fails on the args[1] index.
     */
    private val skipUpdateInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.skipUpdate(args[0] as RemoteChannelId, 
        	args[1] as BuildNumber)
      }
    }
    /**
     * Takes only the channel and no build number, so the skipped build it refers to is not passed
     * in by the caller. The declared result is a PreInstallCheckResultDto.
     */
    private val canUpdateToSkippedInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.canUpdateToSkipped(args[0] as RemoteChannelId)
      }
    }
    /**
     * Unit-returning action paired with canUpdateToSkipped. Both read only args[0] as a
     * RemoteChannelId.
     */
    private val updateToSkippedInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.updateToSkipped(args[0] as RemoteChannelId)
      }
    }
    /**
     * Check counterpart of downgrade, taking one channelId and declared to return a
     * PreInstallCheckResultDto.
     */
    private val canDowngradeInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.canDowngrade(args[0] as RemoteChannelId)
      }
    }
    /**
     * Unit-returning action with the same single RemoteChannelId argument as canDowngrade.
     */
    private val downgradeInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.downgrade(args[0] as RemoteChannelId)
      }
    }
    /**
     * Casts args[0] to a non-null ApplicationType, unlike getOrderedInstalledTools, whose toolId
     * may be null. The declared result is Unit.
     */
    private val revealedInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.revealed(args[0] as com.jetbrains.toolbox.feed.ApplicationType)
      }
    }
    /**
     * Same shape as revealed: args[0] as a non-null ApplicationType and a Unit result.
     */
    private val exploredInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.explored(args[0] as com.jetbrains.toolbox.feed.ApplicationType)
      }
    }
    /**
     * Keyed by channel rather than by tool type. The declared StateFlow carries a nullable
     * WhatsNewDto.
     */
    private val getWhatsNewInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getWhatsNew(args[0] as RemoteChannelId)
      }
    }
    /**
     * Takes three positions like install, but the map names the second and third parameters
     * versionName and buildNumber. The result is a StateFlow of a nullable AvailableToolBuildDto.
     */
    private val getAvailableToolBuildInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getAvailableToolBuild(args[0] as com.jetbrains.toolbox.feed.ApplicationType, 
        	args[1] as String, args[2] as BuildNumber)
      }
    }
    /**
     * Uses the same argument layout as getAvailableToolBuild. Its StateFlow value is a nullable
     * pair of a channel and its ToolDescriptionDto, the same pair type that
     * getOrderedInstalledTools lists.
     */
    private val findInstalledToolInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.findInstalledTool(args[0] as com.jetbrains.toolbox.feed.ApplicationType, 
        	args[1] as String, args[2] as BuildNumber)
      }
    }
    /**
     * Takes one non-null ApplicationType at args[0]. The declared StateFlow carries a nullable
     * AvailableVersions.
     */
    private val getAvailableVersionsInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getAvailableVersions(args[0] as com.jetbrains.toolbox.feed.ApplicationType)
      }
    }
    /**
     * Same single ApplicationType argument as getAvailableVersions. The declared StateFlow carries
     * a nullable AvailableToolDescriptionDto.
     */
    private val getAvailableToolInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.getAvailableTool(args[0] as com.jetbrains.toolbox.feed.ApplicationType)
      }
    }
    /**
     * Only invokator whose sole argument is a String, named productCode in the map. It is also the
     * only one declared to return a nullable ApplicationType, which can then serve as the toolId
     * for the ApplicationType-keyed methods above. A null result can go only to
     * getOrderedInstalledTools, since the other toolId casts reject null.
     */
    private val resolveToolIdInvokatorObject: RpcInvokator.Method<ToolManipulationService> = object : RpcInvokator.Method<ToolManipulationService> {
      override suspend fun call(service: ToolManipulationService, args: Array<Any?>): Any? {
        return service.resolveToolId(args[0] as String)
      }
    }
    // Descriptor of each RPC method, keyed by method name
    private val callableMap: Map<String, RpcCallable<ToolManipulationService>> = mapOf(
      "getAvailableToolsList" to RpcCallable("getAvailableToolsList", RpcType(typeOf<`getAvailableToolsList$rpcMethod`>()),
        RpcType(typeOf<StateFlow<AvailableToolsListDto>>()),
        getAvailableToolsListInvokatorObject,
        arrayOf()),
      "getOrderedInstalledTools" to RpcCallable("getOrderedInstalledTools", RpcType(typeOf<`getOrderedInstalledTools$rpcMethod`>()),
        RpcType(typeOf<StateFlow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>>()),
        getOrderedInstalledToolsInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType?>()))
      )),
      "getInstalledTool" to RpcCallable("getInstalledTool", RpcType(typeOf<`getInstalledTool$rpcMethod`>()),
        RpcType(typeOf<StateFlow<ToolDescriptionDto?>>()),
        getInstalledToolInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "getToolInfo" to RpcCallable("getToolInfo", RpcType(typeOf<`getToolInfo$rpcMethod`>()),
        RpcType(typeOf<Pair<ApplicationType, BuildNumber>?>()),
        getToolInfoInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "getAutoUpdates" to RpcCallable("getAutoUpdates", RpcType(typeOf<`getAutoUpdates$rpcMethod`>()),
        RpcType(typeOf<Flow<AutoUpdateDto>>()),
        getAutoUpdatesInvokatorObject,
        arrayOf()),
      "getToolFreshness" to RpcCallable("getToolFreshness", RpcType(typeOf<`getToolFreshness$rpcMethod`>()),
        RpcType(typeOf<StateFlow<Map<ApplicationType, FreshnessPeriodDto>>>()),
        getToolFreshnessInvokatorObject,
        arrayOf()),
      "install" to RpcCallable("install", RpcType(typeOf<`install$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        installInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>())),
        RpcParameter("stableVersionName",
          RpcType(typeOf<String>())),
        RpcParameter("latestBuildNumber",
          RpcType(typeOf<BuildNumber>()))
      )),
      "canInstall" to RpcCallable("canInstall", RpcType(typeOf<`canInstall$rpcMethod`>()),
        RpcType(typeOf<PreInstallCheckResultDto>()),
        canInstallInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>())),
        RpcParameter("stableVersionName",
          RpcType(typeOf<String>())),
        RpcParameter("latestBuildNumber",
          RpcType(typeOf<BuildNumber>()))
      )),
      "update" to RpcCallable("update", RpcType(typeOf<`update$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        updateInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "canUpdate" to RpcCallable("canUpdate", RpcType(typeOf<`canUpdate$rpcMethod`>()),
        RpcType(typeOf<PreInstallCheckResultDto>()),
        canUpdateInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "updateAll" to RpcCallable("updateAll", RpcType(typeOf<`updateAll$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        updateAllInvokatorObject,
        arrayOf()),
      "uninstall" to RpcCallable("uninstall", RpcType(typeOf<`uninstall$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        uninstallInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "cancel" to RpcCallable("cancel", RpcType(typeOf<`cancel$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        cancelInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "canUninstall" to RpcCallable("canUninstall", RpcType(typeOf<`canUninstall$rpcMethod`>()),
        RpcType(typeOf<UninstallResultDto>()),
        canUninstallInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "skipUpdate" to RpcCallable("skipUpdate", RpcType(typeOf<`skipUpdate$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        skipUpdateInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>())),
        RpcParameter("buildNumber",
          RpcType(typeOf<BuildNumber>()))
      )),
      "canUpdateToSkipped" to RpcCallable("canUpdateToSkipped", RpcType(typeOf<`canUpdateToSkipped$rpcMethod`>()),
        RpcType(typeOf<PreInstallCheckResultDto>()),
        canUpdateToSkippedInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "updateToSkipped" to RpcCallable("updateToSkipped", RpcType(typeOf<`updateToSkipped$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        updateToSkippedInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "canDowngrade" to RpcCallable("canDowngrade", RpcType(typeOf<`canDowngrade$rpcMethod`>()),
        RpcType(typeOf<PreInstallCheckResultDto>()),
        canDowngradeInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "downgrade" to RpcCallable("downgrade", RpcType(typeOf<`downgrade$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        downgradeInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "revealed" to RpcCallable("revealed", RpcType(typeOf<`revealed$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        revealedInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>()))
      )),
      "explored" to RpcCallable("explored", RpcType(typeOf<`explored$rpcMethod`>()),
        RpcType(typeOf<Unit>()),
        exploredInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>()))
      )),
      "getWhatsNew" to RpcCallable("getWhatsNew", RpcType(typeOf<`getWhatsNew$rpcMethod`>()),
        RpcType(typeOf<StateFlow<WhatsNewDto?>>()),
        getWhatsNewInvokatorObject,
        arrayOf(
        RpcParameter("channelId",
          RpcType(typeOf<RemoteChannelId>()))
      )),
      "getAvailableToolBuild" to RpcCallable("getAvailableToolBuild", RpcType(typeOf<`getAvailableToolBuild$rpcMethod`>()),
        RpcType(typeOf<StateFlow<AvailableToolBuildDto?>>()),
        getAvailableToolBuildInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>())),
        RpcParameter("versionName",
          RpcType(typeOf<String>())),
        RpcParameter("buildNumber",
          RpcType(typeOf<BuildNumber>()))
      )),
      "findInstalledTool" to RpcCallable("findInstalledTool", RpcType(typeOf<`findInstalledTool$rpcMethod`>()),
        RpcType(typeOf<StateFlow<Pair<RemoteChannelId, ToolDescriptionDto>?>>()),
        findInstalledToolInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>())),
        RpcParameter("versionName",
          RpcType(typeOf<String>())),
        RpcParameter("buildNumber",
          RpcType(typeOf<BuildNumber>()))
      )),
      "getAvailableVersions" to RpcCallable("getAvailableVersions", RpcType(typeOf<`getAvailableVersions$rpcMethod`>()),
        RpcType(typeOf<StateFlow<AvailableVersions?>>()),
        getAvailableVersionsInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>()))
      )),
      "getAvailableTool" to RpcCallable("getAvailableTool", RpcType(typeOf<`getAvailableTool$rpcMethod`>()),
        RpcType(typeOf<StateFlow<AvailableToolDescriptionDto?>>()),
        getAvailableToolInvokatorObject,
        arrayOf(
        RpcParameter("toolId",
          RpcType(typeOf<ApplicationType>()))
      )),
      "resolveToolId" to RpcCallable("resolveToolId", RpcType(typeOf<`resolveToolId$rpcMethod`>()),
        RpcType(typeOf<ApplicationType?>()),
        resolveToolIdInvokatorObject,
        arrayOf(
        RpcParameter("productCode",
          RpcType(typeOf<String>()))
      )),
    )
  }
  }
}
