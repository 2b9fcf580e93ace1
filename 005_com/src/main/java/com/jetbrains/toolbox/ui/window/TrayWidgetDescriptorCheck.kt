package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits up to 10 seconds for a descriptor to appear. If none does, the desired showing state is
 * reset to false.
 */
internal class TrayWidgetDescriptorCheck(private val trayWidget: TrayWidget) : suspend () -> Unit {

    override suspend fun invoke() {
        val descriptor = withTimeoutOrNull(10.toDuration(DurationUnit.SECONDS)) {
            trayWidget.descriptorState.firstNotNull()
        }
        if (descriptor == null) {
            trayWidget.desiredShowingState.value = false
        }
    }
}
