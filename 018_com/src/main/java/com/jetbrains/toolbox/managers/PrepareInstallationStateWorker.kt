/*
 * Turns a PrepareInstallation channel state into either an install request or a failure event.
 * handle resolves the build from the current feed snapshot, checks license acceptance, derives an
 * update filter and an install directory, and registers that directory for scanning before
 * returning Request.Install. The client application takes its own lookup path: first a dedicated
 * client build, then any IDE build with the same build number that embeds a client. Feed data and
 * settings are read from their state holders at call time, so each call sees the latest values.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.common.platform.OS
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class PrepareInstallationStateWorker(
  private val availableTools: StateFlow<AvailableTools>,
  private val clientBuildInfoProvider: ClientBuildInfoProvider?,
  private val clientInstallPathProvider: ClientInstallPathProvider?,
  private val settingsManager: SettingsManager,
  private val localToolPathManager: LocalToolPathManager,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val fileSystem: FileSystem,
  private val os: OS.Type,
  private val clock: Clock
) : ChannelStateWorker<State.PrepareInstallation> {

  override val state: KClass<State.PrepareInstallation>
    get() = State.PrepareInstallation::class

  override suspend fun handle(state: State.PrepareInstallation): ChannelEvent {
    // If the feed has no matching build, a localized Failed event is returned before anything is
    // registered or allocated.
    val build = getAvailableTool(state.toolId, state.versionName, state.buildNumber) ?: run {
      Logger.warn("Cannot find tool description in feed ${state.toolId} (${state.buildNumber}).")
      return ChannelEvent.Failed(trl("Cannot find tool description in feed."))
    }

    val license = build.tool.licenseAgreement
    // Builds without a license agreement skip this check; builds with one fail until the agreement
    // has been accepted.
    if (license != null && !licenseAgreementManager.isAccepted(license)) {
      Logger.warn("License agreement is not accepted ${state.toolId} (${state.buildNumber}).")
      return ChannelEvent.Failed(trl("Failed to install {{toolName}}: License agreement is not accepted.", "toolName" to build.displayName))
    }

    // The result is null when the tool has no entry or no stable version, and the channel then
    // gets a default UpdateFilter.
    val updateFilter = calculateUpdateFilter(build, availableTools.value.tools[state.toolId])
    // The directory from the state is used as given; otherwise one is allocated, and allocation
    // throws rather than returning a Failed event when no directory is available.
    val channel = Channel(
      filter = updateFilter ?: UpdateFilter(),
      installationDirectory = state.installationDirectory ?: allocateInstallDirectory(build),
      updateAllAutomatically = settingsManager.settings.value.tools.updateAllAutomatically,
      backupOptions = ChannelBackupOptions(),
      history = ChannelHistory(
        source = state.source,
        timestamp = clock.now()
      )
    )
    // An extension is added only when the build embeds a client, and its command falls back to the
    // build's own command when the client has none.
    val tool = InstallingTool(
      build = build,
      extensions = listOfNotNull(build.build.embeddedClient?.let { ClientToolExtension(it.command ?: build.build.command) }),
    )
    // Level 0 is the same marker that allocateInstallDirectory treats as a known channel
    // directory, so a later allocation skips this path even before any files exist there.
    localToolPathManager.addPathToScan(channel.installationDirectory, 0)
    return ChannelEvent.Request.Install(
      install = channel,
      tool = tool,
      additionalChanges = ChangeOptions.noChanges,
      toolBuild = build
    )
  }

  private suspend fun getAvailableTool(
    toolId: ApplicationType,
    versionName: String?,
    toolBuild: BuildNumber,
  ): ToolBuild? {
    // This branch ignores versionName and matches on the build number alone.
    if (toolId == WellKnownApplications.jetBrainsClient) {
      val provider = clientBuildInfoProvider ?: run {
        Logger.warn("Client build info provider doesn't exist")
        return null
      }

      // Try to get specific JBClient build first
      val clientBuild = provider.getBuild(ToolCounterpart.JBClient(toolBuild))
      if (clientBuild != null) return clientBuild

      // Fall back to full IDE installation
      Logger.debug("Client build for $toolBuild not found. Falling back to full IDE installation.")
      // Returns null when no IDE build with this number embeds a client.
      return getCompatibleIDE(availableTools.value, toolBuild)
    }

    return if (versionName != null) {
      availableTools.value.get(toolId, versionName, toolBuild)
    } else availableTools.value.get(toolId, toolBuild)
  }

  /**
   * Tools, versions and builds are walked in collection order, and the first build whose id
   * matches and has an embedded client wins.
   */
  private fun getCompatibleIDE(availableTools: AvailableTools, clientBuild: BuildNumber): ToolBuild? {
    // Find an IDE build with the given build number that embeds a client
    return availableTools.tools.values
      .firstNotNullOfOrNull { toolWithVersions ->
        toolWithVersions.versions.firstNotNullOfOrNull { versionWithBuilds ->
          versionWithBuilds.builds.firstOrNull {
            it.id == clientBuild && it.embeddedClient != null
          }?.let { build -> versionWithBuilds.version to build }
        }?.let { (availableVersion, availableBuild) ->
            // Create ToolBuild from ToolWithVersions directly
            ToolBuild(
              tool = toolWithVersions.tool,
              version = availableVersion,
              build = availableBuild
            )
          }
      }
  }

  internal fun allocateInstallDirectory(build: ToolBuild): Path {
    // Client directories are named after the build id and are not checked for existence or reuse.
    if (build.tool.applicationType == WellKnownApplications.jetBrainsClient) {
      val baseDirectoryPath = clientInstallPathProvider?.installDirectoryPath ?: error("Cannot find a directory to install ${build.tool.name}")
      return if (os == OS.Type.Mac) {
        baseDirectoryPath.resolve(build.build.id).resolve(build.tool.name + ".app")  // on Mac the build goes into an .app bundle
      } else baseDirectoryPath.resolve(build.build.id)
    }

    // Only entries registered with level 0 count as channel directories; other scan roots are
    // ignored.
    val allKnownChannelDirectories = localToolPathManager.pathsToScan.mapNotNull {
      if (it.levels == 0) it.path else null
    }.toSet()

    val baseDirectory = settingsManager.settings.value.getApplicationInstallPath()

    // Try to allocate install directory
    for (i in 1..128) {
      val directory = baseDirectory.resolve(directoryName(build, os, i))
      if (directory !in allKnownChannelDirectories && !fileSystem.exists(directory)) return directory
    }

    error("Cannot find a directory to install ${build.tool.name}")
  }

  companion object {
    /**
     * Returns null without versions or a stable version. The major version is pinned when the
     * build differs from the stable version in major version or in quality. For example, with a
     * stable 2024.1 release, installing a 2023.3 release or a 2024.1 build of another quality
     * gives a filter pinned to that build's major version. Installing the 2024.1 release itself
     * leaves majorVersion null.
     */
    internal fun calculateUpdateFilter(build: ToolBuild, availableVersions: ToolWithVersions?): UpdateFilter? {
      val stableVersion = availableVersions?.stableVersionWithBuilds?.version ?: return null
      val quality = build.version.quality
      val majorVersion = build.version.majorVersion
      return UpdateFilter(
        applicationType = build.tool.applicationType,
        channel = quality,
        majorVersion = when {
          majorVersion != stableVersion.majorVersion -> majorVersion
          quality != stableVersion.quality -> majorVersion
          else -> null
        }
      )
    }
  }
}
