/*
 * Ties the pending-update logic to the UpdatePending state. It passes the uninstaller, process
 * manager provider and stop helper unchanged to AbstractPendingUpdateStateWorker, and reports
 * UpdatePending as its handled state class.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ChannelState.UpdatePending
import kotlin.reflect.KClass

internal class UpdatePendingStateWorker(
    toolUninstaller: ToolUninstaller,
    toolProcessManagerProvider: ToolProcessManagerProvider,
    toolStopHelper: ToolStopHelper,
) : AbstractPendingUpdateStateWorker<UpdatePending>(
        toolUninstaller,
        toolProcessManagerProvider,
        toolStopHelper,
    ) {

    override val state: KClass<UpdatePending>
        get() = UpdatePending::class

}
