/*
 * Turns a prepare-installation channel state into an install request. handle finds the exact
 * build, refuses a deprecated tool unless an instance is already installed, and refuses a tool
 * whose license agreement is not accepted. It then derives an update filter against the latest
 * stable build and passes everything to the companion's handleToolBuild. handleToolBuild picks or
 * allocates the installation directory, builds the Channel and InstallingTool, and registers the
 * directory for scanning at level 0, which allocateInstallDirectory then treats as taken. For
 * command line tools the same data is re-wrapped as an external install request.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImpl
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.CommandLineTool
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.util.getApplicationInstallPath

import kotlin.reflect.KClass
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedInstant

import okio.FileSystem
import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Resolves the exact tool build for a [State.PrepareInstallation] request and turns it into
 * a [ChannelEvent.Request.Install] (or [ChannelEvent.Request.InstallExternally] for command line tools).
 */
class PrepareInstallationStateWorker(
  private val availableToolsFacade: AvailableToolsFacade,

  private val clientBuildInfoProvider: ClientBuildInfoProvider?,
  private val clientInstallPathProvider: ClientInstallPathProvider?,

  private val settingsManager: SettingsManager,
  private val localToolPathManager: LocalToolPathManager,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val fileSystem: FileSystem,
  private val os: Os,
  private val clock: Clock,
  private val applicationInfoService: ApplicationInfoService,
  private val toolManager: Lazy<ToolManager>,
) : ChannelStateWorker<State.PrepareInstallation> {

  override val state: KClass<State.PrepareInstallation>
    get() = State.PrepareInstallation::class

  /**
   * The checks run in this order and each failure returns Failed before anything changes; the
   * directory is registered for scanning only inside handleToolBuild, after all checks pass.
   */
  override suspend fun handle(state: State.PrepareInstallation): ChannelEvent {
    // Check if we have the tool in index
    val build = getAvailableTool(state.toolId, state.versionName, state.buildNumber) ?: run {
      Logger.warn("Cannot find tool description in feed ${state.toolId} (${state.buildNumber}).")
      return ChannelEvent.Failed(trl("Cannot find tool description in feed."))
    }

    // Only fresh installs of a deprecated tool are refused; an existing non-terminal channel
    // holding an installed instance with the same tool id lets the request through.
    if (build.tool.deprecated && !hasInstalledInstance(state.toolId)) {
      Logger.warn("${state.toolId} is deprecated, so a fresh install (${state.buildNumber}) is refused.")
      return ChannelEvent.Failed(trl("Failed to install {{toolName}}: the tool is deprecated.", "toolName" to build.displayName))
    }

    // Check if license agreement is accepted
    if (build.tool.licenseAgreement?.let { licenseAgreement ->
        !licenseAgreementManager.isAccepted(LicenseAgreement(licenseAgreement.fullHtml, licenseAgreement.required))
      } == true) {
      // Reached only when the tool declares a license agreement that the manager reports as not
      // accepted; a tool without one makes the let yield null, and null == true is false.
      Logger.warn("License agreement is not accepted ${state.toolId} (${state.buildNumber}).")
      return ChannelEvent.Failed(trl("Failed to install {{toolName}}: License agreement is not accepted.", "toolName" to build.displayName))
    }

    // Look up the latest stable build for the given tool
    val stableToolVersion = availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(state.toolId))

    // With no stable build in the feed the filter is null, and handleToolBuild then substitutes an
    // unrestricted UpdateFilter().
    val updateFilter = calculateUpdateFilter(build, stableToolVersion?.version)
    val install = handleToolBuild(
      build = build,
      updateFilter = updateFilter,
      installationDirectory = state.installationDirectory,
      source = state.source,
      isUnmanaged = state.isUnmanaged,
      channelId = state.channelId.value,
      settingsManager = settingsManager,
      clock = clock,
      localToolPathManager = localToolPathManager,
      fileSystem = fileSystem,
      clientInstallPathProvider = clientInstallPathProvider,
      os = os,
    )
    // The cast below holds because handleToolBuild always puts an InstallingTool into the request;
    // by this point the directory is already registered for scanning in either branch.
    if (applicationInfoService.hasTag(state.toolId, CommandLineTool)) {
      return ChannelEvent.Request.InstallExternally(install.channel, install.tool as InstallingTool, install.build)
    } else {
      return install
    }
  }

  /**
   * Reading toolManager.value resolves the Lazy on first use; terminal channel states are ignored
   * even if they still reference an InstalledTool.
   */
  private fun hasInstalledInstance(toolId: ToolId): Boolean =
    toolManager.value.state.any { (_, channelState) ->
      channelState.value !is ChannelState.Terminal && channelState.value.tool is InstalledTool && channelState.value.tool.toolId == toolId
    }

  /**
   * For the JetBrains client the provider is asked for the JBClient counterpart of the build
   * number first, then the feed is searched for a build carrying that client. versionName only
   * narrows the Specific query used for other tools. A missing provider yields null, which handle
   * reports as a missing feed entry.
   */
  private suspend fun getAvailableTool(toolId: ToolId, versionName: String?, toolBuild: BuildNumber): ToolBuild? {
    return if (toolId == WellKnownApplications.jetBrainsClient) {
      val clientBuildInfoProvider = clientBuildInfoProvider ?: run {
        Logger.warn("Client build info provider doesn't exist")
        return null
      }
      val client = ToolCounterpart.JBClient(toolBuild)
      clientBuildInfoProvider.getBuild(client) ?: run {
        Logger.debug("Client build for $toolBuild not found. Falling back to full IDE installation.")
        availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.Single.WithJbClient(toolBuild, toolId))
      }
    } else {
      availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.Single.Specific(toolId, toolBuild, versionName))
    }
  }

  companion object {
    /**
     * A caller-supplied installationDirectory is used as is; only a null one triggers allocation.
     * autoUpdate copies the global update-all setting as it stands at this call, and the install
     * time comes from the injected clock.
     */
    internal fun handleToolBuild(
      build: ToolBuild,
      updateFilter: UpdateFilter?,
      installationDirectory: Path?,
      source: InstallSource,
      isUnmanaged: Boolean,
      channelId: String,
      settingsManager: SettingsManager,
      clock: Clock,
      localToolPathManager: LocalToolPathManager,
      fileSystem: FileSystem,
      clientInstallPathProvider: ClientInstallPathProvider?,
      os: Os,
    ): ChannelEvent.Request.Install {
      // Fall back to an unrestricted update filter
      val usedUpdateRule = updateFilter ?: UpdateFilter()

      val installPathActual =
        installationDirectory
        ?: allocateInstallDirectory(
          build = build,
          clientInstallPathProvider = clientInstallPathProvider,
          localToolPathManager = localToolPathManager,
          fileSystem = fileSystem,
          settingsManager = settingsManager,
          os = os,
        )

      val updateAutomatically = settingsManager.settings.value.tools.updateAllAutomatically

      // As we have the exact tool build here, we can create a tailored channel installation state
      val channel = Channel(
        updateFilter = usedUpdateRule,
        installationDirectory = installPathActual,
        autoUpdate = updateAutomatically,
        backupOptions = ChannelBackupOptions(),
        history = ChannelHistory(source = source, installedAt = clock.now().toDeprecatedInstant()),
        extensions = buildList {
          // Managed installs get no channel extensions. Unmanaged ones always get the enterprise
          // extension, plus an IntelliJ extension whose config directories sit under
          // localAppData/JetBrains/<channelId>, but only when the tool has IntelliJ properties;
          // otherwise the let adds null, which filterNotNull drops.
          if (isUnmanaged) {
            add(
              build.tool.intelliJProperties?.let { intelliJProperties ->
                IntelliJChannelExtension(
                  configDirectoriesOverride = StandardPaths.localAppData
                    .resolve("JetBrains")
                    .resolve(channelId)
                    .toString()
                    .toIDEDirectories()
                )
              }
            )
            add(EnterpriseChannelExtensionImpl(isUnmanaged = true))
          }
        }.filterNotNull(),
      )

      // Attach the embedded client command, if the build has one
      val tool = InstallingTool(build = build, extensions = listOfNotNull(build.build.embeddedClient?.let { embedded ->
        ClientToolExtension(
          clientLaunchCommand = embedded.command ?: build.build.command
        )
      }))

      // Level 0 makes this path count as a directly managed directory, so a later
      // allocateInstallDirectory call skips it even before anything is written there.
      localToolPathManager.addPathToScan(channel.installationDirectory, 0)

      return ChannelEvent.Request.Install(channel, tool, ChangeOptions.noChanges, build)
    }

    /**
     * Returns null without a stable build. Otherwise it filters by tool id and this build's
     * quality, and pins the major version only when it differs from the stable build's major or
     * quality. For example, a build sharing the stable build's major and quality gets no pinned
     * version and may follow newer majors, while an older major, or an EAP build of the stable
     * major, stays pinned to its own major.
     */
    @VisibleForTesting
    fun calculateUpdateFilter(
      build: ToolBuild,
      stableToolVersion: AvailableVersion?,
    ): UpdateFilter? {
      if (stableToolVersion == null) {
        return null
      }
      val quality = build.version.quality
      val majorVersion = build.version.majorVersion
      return UpdateFilter(
        toolId = build.tool.toolId,
        quality = build.version.quality,
        version = majorVersion.takeIf { majorVersion != stableToolVersion.majorVersion || quality != stableToolVersion.quality },
      )
    }

    /**
     * The JetBrains client goes under the client install path provider's directory, keyed by build
     * id; other tools get the first free numbered directory under the configured application
     * install path. Both branches throw IllegalStateException through error when no directory can
     * be found.
     */
    @VisibleForTesting
    fun allocateInstallDirectory(
      build: ToolBuild,
      clientInstallPathProvider: ClientInstallPathProvider?,
      localToolPathManager: LocalToolPathManager,
      fileSystem: FileSystem,
      settingsManager: SettingsManager,
      os: Os,
    ): Path {
      if (build.tool.toolId == WellKnownApplications.jetBrainsClient) {
        return clientInstallPathProvider?.installDirectoryPath?.let { path ->
          if (os == Os.Mac) {
            // On Mac the client path gets an extra "<tool name>.app" level below the build id
            // directory.
            path.resolve(build.build.id.value).resolve(build.tool.name + ".app")
          } else {
            path.resolve(build.build.id.value)
          }
        } ?: error("Cannot find a directory to install ${build.tool.name}")
      }

      // Entries with levels other than 0 are scan roots for nested tools, not channel directories,
      // so they do not block a candidate.
      val allKnownChannelDirectories = localToolPathManager.pathsToScan.mapNotNull { pathToScan ->
        // Only directly managed paths are taken into account
        if (pathToScan.levels != 0)
          null
        else pathToScan.path
      }.toSet()

      val baseDirectory = getApplicationInstallPath(settingsManager.settings.value)

      // The search is limited to 128 candidate directories
      for (i in (1..128)) {
        // Candidates are tried for buildIndex 1, 2 and so on; if index 1 exists on disk and index
        // 2 is already registered, index 3 is returned.
        val installPath = baseDirectory
          .resolve(build.directoryName(os = os, buildIndex = i))
        if (installPath !in allKnownChannelDirectories && !fileSystem.exists(installPath)) {
          return installPath
        }
      }

      // Reached only after all 128 candidates were registered or already present on disk.
      error("Cannot find a directory to install ${build.tool.name}")
    }
  }
}
