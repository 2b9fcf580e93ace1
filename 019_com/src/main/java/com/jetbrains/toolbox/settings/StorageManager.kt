/*
 * Keeps per-tool freshness periods in a shared storage flow, and setToolFreshness writes a new
 * period only when the tool already has one that allows the requested upgrade.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.todayIn

interface StorageManager {

    val storage: MutableStateFlow<Storage>

    fun setToolFreshness(toolId: ToolId, launchDate: LocalDate?, targetFreshness: Freshness) {
        val freshnessPeriod = storage.value.getFreshnessPeriodFor(toolId, launchDate)

        // A tool with no period for this launch date is left unchanged.
        if (freshnessPeriod != null && freshnessPeriod.canBeUpgradedTo(targetFreshness)) {
            storage.update {
                // If targetFreshness.days is 7, the expiry becomes midnight UTC seven days after
                // today's UTC date.
                val newExpirationDate = Clock.System.todayIn(TimeZone.UTC).plus(targetFreshness.days).atStartOfDayIn(TimeZone.UTC).toDeprecatedInstant()

                // The map is copied so the previous Storage value's map is not changed, and update
                // may rerun this block if the flow changes concurrently.
                val toolFreshness = it.toolFreshness.toMutableMap()
                toolFreshness[toolId] = FreshnessPeriod(
                    freshness = targetFreshness,
                    dateOfExpiration = newExpirationDate,
                )

                it.copy(toolFreshness = toolFreshness)
            }
        }
    }
}
