/*
 * Prepares a side install, where the build is already chosen and no feed lookup is needed, by
 * reusing the feed path's channel-building code. The worker first finds the tool's latest stable
 * build among the available builds. It then derives the update filter from that build and hands
 * everything to the shared handler.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import kotlin.reflect.KClass
import kotlin.time.Clock
import okio.FileSystem

/**
 * Turns a [State.PrepareInstallationWithoutFeed] (ToolManager.sideInstall: the build is already
 * known) into the [ChannelEvent.Request.Install] the state machine waits for, with the channel
 * [PrepareInstallationStateWorker.handleToolBuild] makes for a feed install.
 */
class PrepareInstallationWithoutFeedStateWorker(
  private val availableToolsFacade: AvailableToolsFacade,
  private val clientInstallPathProvider: ClientInstallPathProvider?,
  private val settingsManager: SettingsManager,
  private val localToolPathManager: LocalToolPathManager,
  private val fileSystem: FileSystem,
  private val os: Os,
  private val clock: Clock,
) : ChannelStateWorker<State.PrepareInstallationWithoutFeed> {

  override val state: KClass<State.PrepareInstallationWithoutFeed>
    get() = State.PrepareInstallationWithoutFeed::class

  override suspend fun handle(state: State.PrepareInstallationWithoutFeed): ChannelEvent {
    // This is null when no latest stable build is known for the tool. In that case
    // calculateUpdateFilter receives a null version instead of failing here.
    val stable = availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(state.toolBuild.tool.toolId))
    // The shared handler builds the whole event. This worker supplies only the state's build,
    // unmanaged flag and channel id, plus a null installation directory and InstalledByUser as the
    // source.
    return PrepareInstallationStateWorker.handleToolBuild(
      build = state.toolBuild,
      updateFilter = PrepareInstallationStateWorker.calculateUpdateFilter(state.toolBuild, stable?.version),
      installationDirectory = null,
      source = InstallSource.InstalledByUser,
      isUnmanaged = state.isUnmanaged,
      channelId = state.channelId.value,
      settingsManager = settingsManager,
      clock = clock,
      localToolPathManager = localToolPathManager,
      fileSystem = fileSystem,
      clientInstallPathProvider = clientInstallPathProvider,
      os = os,
    )
  }
}
