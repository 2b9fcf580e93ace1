package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.ProjectGroupStore
import com.jetbrains.toolbox.ToolboxLogger
import com.jetbrains.toolbox.UpdateManager

/**
 * Forwards feed events to the event logger.
 *
 * This handler is triggered when an event occurs. It
 * delegates the logging of the current event to the underlying [ToolboxLogger].
 *
 * @property target The logger used to log events.
 * @property source The event source that provides access to the current event.
 */
internal class StateForwarder(
    private val target: ToolboxLogger,
    private val source: UpdateManager
) : (ProjectGroupStore) -> Unit {

    /**
     * Invoked when an event occurs. Forwards the current event to the logger.
     *
     * @param event The received event.
     */
    override fun invoke(event: ProjectGroupStore) {
        target.logEvent(source.getEvent())
    }
}
