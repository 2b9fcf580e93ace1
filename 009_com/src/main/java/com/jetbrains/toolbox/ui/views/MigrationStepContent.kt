/*
 * Builds the body of a VerticalZebra from the current migration state, with one MigrationItem per
 * tool; an item fades out once its tool reaches Success.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import com.jetbrains.toolbox.manager.tool.MigrationManager
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.VerticalZebraScope

internal fun migrationStepContent(
    migrationState: State<MigrationManager.State>,
    migratedToolExitTransition: ExitTransition
): @Composable VerticalZebraScope.() -> Unit = {
    migrationState.value.tools.forEach {
        // Keying by the tool's key keeps each item's state and exit animation tied to the same
        // tool when the list changes.
        key(it.key) {
            FadeInOut(
                visible = it.status != MigrationManager.ToolMigrationStatus.Success,
                exit = migratedToolExitTransition
            ) { MigrationItem(it) }
        }
    }
}
