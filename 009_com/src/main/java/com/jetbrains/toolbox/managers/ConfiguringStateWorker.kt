/*
 * Base worker for Configuring channel states. It builds a ToolInstance from the state's channel
 * and tool and passes it through the configurators in ascending priority order, each receiving the
 * previous result. It then reports an Installed event. A configurator that throws is logged and
 * skipped, so the instance stays as it was before that step.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

abstract class ConfiguringStateWorker<CS : ChannelState.Configuring, TC : ToolConfigurator>(
    override val state: KClass<CS>,
    configurators: List<TC>
) : ChannelStateWorker<CS> {

    /**
     * sortedBy is stable, so configurators with equal priority keep the order in which they were
     * passed in.
     */
    private val configurators: List<TC> = configurators.sortedBy { it.priority }

    override suspend fun handle(state: CS): ChannelEvent {
        var toolInstance = ToolInstance(
            channel = state.channel,
            tool = state.tool
        )

        configurators.forEach {
            try {
                toolInstance = it.configure(toolInstance)
            } catch (ex: Exception) {
                // Rethrow cancellation instead of logging it as a configurator failure
                coroutineContext.ensureActive()
                Logger.error(ex, "Failed to apply configurator ${it.javaClass.simpleName} to the tool in ${toolInstance.channel.installationDirectory}")
            }
        }
        // The migration flag is true only for a MaybeMigration state whose isMigration is set;
        // every other state reports false.
        return ChannelEvent.Installed(toolInstance, (state as? ChannelState.MaybeMigration)?.isMigration ?: false)
    }
}
