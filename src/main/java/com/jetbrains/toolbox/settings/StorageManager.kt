/*
 * Holds the shared Storage state in a flow and changes it through default methods that copy the
 * current value inside update, so each change swaps in a whole new Storage. Tool freshness only
 * moves to a target that the current period allows. Available-tools visibility is set directly.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.todayIn

interface StorageManager {
    /**
     * Implementers supply the flow; every change made here goes through update.
     */
    val storage: MutableStateFlow<Storage>

    fun setToolFreshness(
        toolId: ToolId,
        launchDate: LocalDate?,
        targetFreshness: Freshness,
    ) {
        val freshnessPeriod = storage.value.getFreshnessPeriodFor(toolId, launchDate)
        // If there is no period for this tool and launch date, or the period can't be upgraded to
        // the target, storage stays unchanged.
        if (freshnessPeriod == null || !freshnessPeriod.canBeUpgradedTo(targetFreshness)) return

        // The new period expires at the start of the UTC day, targetFreshness.days from today
        storage.update { storage ->
            storage.copy(
                toolFreshness = storage.toolFreshness.plus(
                    toolId to FreshnessPeriod(
                        freshness = targetFreshness,
                        until = Clock.System.todayIn(TimeZone.UTC)
                            .plus(targetFreshness.days).atStartOfDayIn(TimeZone.UTC).toDeprecatedInstant(),
                    )
                )
            )
        }
    }

    fun setAvailableToolsVisible(visible: Boolean) = storage.update { it.copy(displayAvailableTools = visible) }
}
