/*
 * Settings mutator for updateSettings: invoking it sets tools.restartDockWhenUpdated on the given
 * SelfSettings to the flag captured at construction.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SelfSettings

import kotlin.jvm.internal.Lambda

internal class ToolsSectionRestartLambda constructor(
    val newValue: Boolean
) : Lambda<Unit>(1), Function1<SelfSettings, Unit> {
    override fun invoke(settings: SelfSettings) {
        settings.tools.restartDockWhenUpdated = newValue
    }
}
