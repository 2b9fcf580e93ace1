package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlin.reflect.KClass

/**
 * Before an update starts, fetches the feed anew and computes the tool's change options again, so
 * the update goes to the newest build ([CheckingForUpdatesStateWorkerHandle]).
 */
class CheckingForUpdatesStateWorker(
    private val remoteApplicationsAccess: RemoteApplicationsAccess,
    private val availableToolProvider: AvailableToolProvider,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
) : ChannelStateWorker<ChannelState.CheckingForUpdates> {
    override val state: KClass<ChannelState.CheckingForUpdates>
        get() = ChannelState.CheckingForUpdates::class

    override suspend fun handle(state: ChannelState.CheckingForUpdates): ChannelEvent =
        CheckingForUpdatesStateWorkerHandle(state, this)()

    /** The tool's change options on the feed downloaded anew, once the available tools follow it. */
    suspend fun options(toolInstance: ToolInstance): ChangeOptions {
        remoteApplicationsAccess.updateRemoteFeed()
        changeOptionsCalculator.waitForAvailableToolsUpdate()
        return changeOptionsCalculator.calculateOptions(toolInstance)
    }

    /** The build the options update to, null when there is no update. */
    fun getBuildId(options: ChangeOptions): BuildNumber? = options.update?.build?.build?.id
}
