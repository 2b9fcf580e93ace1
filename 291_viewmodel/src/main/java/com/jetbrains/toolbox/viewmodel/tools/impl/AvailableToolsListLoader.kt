/*
 * Reads the available tools list from the view model's tool state manager, returning null on
 * ordinary failures while letting coroutine cancellation pass through.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.AvailableToolsList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

internal class AvailableToolsListLoader(private val viewModel: ToolsListViewModelImpl) {

    suspend fun load(): StateFlow<AvailableToolsList>? {
        return try {
            viewModel.toolStateManager.getAvailableToolsList()
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Exception catch, since cancellation is an
            // Exception subtype; rethrowing lets the calling coroutine stop instead of receiving
            // null.
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and reported as a missing list.
            Logger.warn(e, "Failed to read the available tools list")
            null
        }
    }
}
