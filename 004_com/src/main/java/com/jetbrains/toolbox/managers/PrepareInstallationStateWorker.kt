/*
 * Turns a channel's PrepareInstallation state into an install request. `handle` first resolves the
 * exact build from the feed, or from the client provider for the client application, and then
 * checks that its license agreement is accepted. It then derives an update filter from the tool's
 * stable version and passes everything to `handleToolBuild`. `handleToolBuild` assembles a new
 * `Channel` and `InstallingTool`, allocating an install directory when the state names none. The
 * companion functions receive every dependency as a parameter, so they can be called without a
 * worker instance.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS.Type
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImpl
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Failed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.util.getApplicationInstallPath
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class PrepareInstallationStateWorker(
  private val availableTools: AvailableToolsFacade,
  private val clientBuildInfoProvider: ClientBuildInfoProvider?,
  private val clientInstallPathProvider: ClientInstallPathProvider?,
  private val settingsManager: SettingsManager,
  private val localToolPathManager: LocalToolPathManager,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val fileSystem: FileSystem,
  private val os: Type,
  private val clock: Clock
) : ChannelStateWorker<State.PrepareInstallation> {

  /**
   * Tells the caller which State subtype this worker accepts, so `handle` only receives
   * PrepareInstallation states.
   */
  override val state = State.PrepareInstallation::class

  /**
   * Lookup, license check and filter calculation run in this order, and each can stop the flow
   * early. A missing build or an unaccepted license returns a `Failed` event instead of throwing.
   * Only a fully resolved build reaches `handleToolBuild`.
   */
  override suspend fun handle(state: State.PrepareInstallation): ChannelEvent {
    val build =
      getAvailableTool(state.toolId, state.versionName, state.buildNumber)
    if (build == null) {
      Logger.warn("Cannot find tool description in feed ${state.toolId} (${state.buildNumber}).")

      return Failed(trl("Cannot find tool description in feed."))
    }

    val licenseAgreement = build.tool.licenseAgreement
    if (licenseAgreement != null && !licenseAgreementManager.isAccepted(licenseAgreement)) {
      Logger.warn("License agreement is not accepted ${state.toolId} (${state.buildNumber}).")

      return Failed(
        trl(
          "Failed to install {{toolName}}: License agreement is not accepted.",
          "toolName" to build.displayName
        )
      )
    }

    // The stable build of the same tool only supplies the reference version. When the feed has no
    // stable build, the filter is null and `handleToolBuild` falls back to a default
    // `UpdateFilter()`.
    val updateFilter = calculateUpdateFilter(build, availableTools.builds.loadStableToolBuild(state.toolId)?.version)

    return handleToolBuild(
      build, updateFilter, state.installationDirectory, state.source, state.isUnmanaged,
      state.channelId, settingsManager, clock, localToolPathManager, fileSystem, clientInstallPathProvider, os
    )
  }

  private suspend fun getAvailableTool(
    productCode: ApplicationType,
    versionName: String?,
    buildNumber: BuildNumber
  ): ToolBuild? {
    return if (productCode == WellKnownApplications.JetBrainsClient) {
      // For JBClient, prefer the Client build and fall back to a compatible full IDE build
      val clientInfoProvider = clientBuildInfoProvider
      if (clientInfoProvider == null) {
        Logger.warn("Client build info provider doesn't exist")
        null
      } else {
        // Looks up the client build only by build number. A miss falls through to a compatible
        // full IDE build from the feed, which can also be null.
        val clientMetadata = ToolCounterpart.JBClient(buildNumber, null)
        val toolBuild = clientInfoProvider.getBuild(clientMetadata)
        toolBuild ?: run {
          Logger.debug("Client build for ${buildNumber} not found. Falling back to full IDE installation.")
          availableTools.builds.loadCompatibleToolBuild(buildNumber)
        }
      }
    } else {
      val builds = availableTools.builds
      // `singleOrNull` yields null both when nothing matches and when several builds match. An
      // ambiguous feed result therefore ends as the same `Failed` event as a missing one.
      if (versionName != null) {
        builds.loadToolBuilds(productCode, versionName, buildNumber).singleOrNull()
      } else {
        builds.loadToolBuilds(productCode, buildNumber = buildNumber).singleOrNull()
      }
    }
  }

  companion object {
    internal fun handleToolBuild(
      build: ToolBuild,
      updateFilter: UpdateFilter?,
      installationDirectory: Path?,
      source: InstallSource,
      isUnmanaged: Boolean,
      channelId: ChannelId,
      settingsManager: SettingsManager,
      clock: Clock,
      localToolPathManager: LocalToolPathManager,
      fileSystem: FileSystem,
      clientInstallPathProvider: ClientInstallPathProvider?,
      os: Type
    ): ChannelEvent.Request.Install {
      val resolvedFilter = updateFilter ?: UpdateFilter()
      // An explicitly requested directory is used as given. It is not checked for existing files
      // or for other channels.
      val resolvedDirectory =
        installationDirectory ?: allocateInstallDirectory(
          build, clientInstallPathProvider, localToolPathManager, fileSystem, settingsManager, os
        )
      // The global auto-update setting is copied into the channel when it is created. Later
      // changes to the setting do not reach this channel through this code.
      val automaticUpdate = settingsManager.settings.value.tools.updateAllAutomatically

      val channel = Channel(
        updateFilter = resolvedFilter,
        installationDirectory = resolvedDirectory,
        automaticUpdate = automaticUpdate,
        backupOptions = ChannelBackupOptions(),
        history = ChannelHistory(
          source = source,
          createdTimestamp = clock.now()
        ),
        extensions = if (isUnmanaged) {
          listOfNotNull(
            build.tool.intelliJProperties?.let {
              IntelliJChannelExtension(
                undoable = false,
                directories = StandardPaths.localAppData
                  .resolve("JetBrains")
                  .resolve(channelId.value)
                  .toString()
                  .toIDEDirectories()
              )
            },
            EnterpriseChannelExtensionImpl(unmanaged = true),
          )
        } else {
          emptyList()
        }
      )

      // A `ClientToolExtension` is added only when the build embeds a client. It uses the client's
      // own command, or the build's command when that is null.
      val tool = InstallingTool(
        build,
        listOfNotNull(
          build.build.embeddedClient?.let { embeddedClient ->
            ClientToolExtension(embeddedClient.command ?: build.build.command)
          }
        )
      )
      // Registers the directory at level 0, the same level `allocateInstallDirectory` treats as
      // reserved. A second allocation therefore skips this path even before anything is written to
      // it.
      localToolPathManager.addPathToScan(channel.installationDirectory, 0)

      return Request.Install(
        channel = channel,
        tool = tool,
        channelChanges = ChangeOptions.noChanges,
        toolBuild = build
      )
    }

    internal fun allocateInstallDirectory(
      build: ToolBuild,
      clientInstallPathProvider: ClientInstallPathProvider?,
      localToolPathManager: LocalToolPathManager,
      fileSystem: FileSystem,
      settingsManager: SettingsManager,
      os: Type
    ): Path {
      // Client builds never use the numbered search below. Their location comes only from the
      // client install path provider, and an absent provider or path throws.
      if (build.tool.applicationType == WellKnownApplications.JetBrainsClient) {
        val clientInstallPath = clientInstallPathProvider?.installDirectoryPath
        if (clientInstallPath != null) {
          // On Mac the path gains an extra "<tool name>.app" segment under the build-id folder.
          // Other systems stop at the build-id folder.
          return if (os == Type.Mac) {
            clientInstallPath.resolve(build.build.id.value).resolve("${build.tool.name}.app")
          } else {
            clientInstallPath.resolve(build.build.id.value)
          }
        }
        error("Cannot find a directory to install ${build.tool.name}")
      }

      // Only level-0 scan entries count as channel directories. Entries with deeper levels are
      // roots that get searched, not reserved targets.
      val allKnownChannelDirectories: Set<Path> =
        localToolPathManager.pathsToScan
          .mapNotNull { pathToScan ->
            pathToScan.path.takeIf { pathToScan.levels == 0 }
          }
          .toSet()

      val channelsDirectoryPath =
        getApplicationInstallPath(settingsManager.settings.value)
      // We try to allocate a directory for the build up to 128 times, then we throw an exception
      for (index in 1..128) {
        val installationDirectory = channelsDirectoryPath.resolve(directoryName(build, os, index))
        val isDirectoryReservedByExistingChannel = installationDirectory in allKnownChannelDirectories
        val isDirectoryAvailable = !isDirectoryReservedByExistingChannel && !fileSystem.exists(installationDirectory)
        if (isDirectoryAvailable) {
          return installationDirectory
        }
      }

      // Reached only after all 128 candidates are taken; `error` throws IllegalStateException.
      error("Cannot find a directory to install ${build.tool.name}")
    }

    /**
     * When the build has the same major version and quality as the stable version, no major limit
     * is set. Otherwise the channel is pinned to the build's major version. Example: a build of
     * stable's major but a different quality gets a limit equal to its own major version. In every
     * non-null result, the build's quality becomes the minimum update quality.
     */
    internal fun calculateUpdateFilter(build: ToolBuild, stableToolVersion: AvailableVersion?): UpdateFilter? {
      if (stableToolVersion == null) {
        return null
      }

      val channelQuality = build.version.quality
      val channelMajorVersion = build.version.majorVersion
      val majorVersionLimit =
        if (channelMajorVersion == stableToolVersion.majorVersion
          && channelQuality == stableToolVersion.quality
        ) {
          null
        } else {
          channelMajorVersion
        }

      return UpdateFilter(
        applicationType = build.tool.applicationType,
        minimumUpdateQuality = channelQuality,
        majorVersionLimit = majorVersionLimit
      )
    }
  }
}
