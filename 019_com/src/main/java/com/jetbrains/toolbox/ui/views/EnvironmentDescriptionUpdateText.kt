/*
 * Builds the update line for an environment from the tools that have updates. The wording depends
 * on how many tools there are: up to two are named and the rest are counted. The View link opens
 * the Tools tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.HighlightTarget

private class EnvironmentDescriptionUpdateText(
    private val updatableTools: List<InstalledToolViewState>,
    private val i18n: I18n,
    private val openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedVisibilityScope) {
        // At most two names appear. For example, five tools produce the names at indices 0 and 1
        // plus "3 more".
        TaggedText(when (updatableTools.size) {
            0 -> i18n.tr("No updates available")
            1 -> i18n.tr("Update available for {{tool}}  [link]View[/link]", "tool" to updatableTools[0].name)
            2 -> i18n.tr(
                "Update available for {{tool1}} and {{tool2}}  [link]View[/link]",
                "tool1" to updatableTools[0].name, "tool2" to updatableTools[1].name
            )
            else ->
                i18n.trn(
                    "Update available for {0}, {1}, and 1 more  [link]View[/link]",
                    "Update available for {0}, {1}, and {2,number,integer} more  [link]View[/link]",
                    updatableTools.size - 2,
                    updatableTools[0].name, updatableTools[1].name, updatableTools.size - 2
                )
        }, onClick = {openEnvironment(GatewayEnvironmentTab.Tools, null)})
    }
}
