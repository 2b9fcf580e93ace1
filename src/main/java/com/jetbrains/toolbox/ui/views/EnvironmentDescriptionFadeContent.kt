/*
 * Builds the body of an animated-visibility block that tells which installed tools have updates.
 * It picks the message by list size and shows it as tagged text whose link opens the environment's
 * Tools tab. Only the first two entries supply names; any further tools are summed up as a count.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import name.kropp.kotlinx.gettext.I18n
import name.kropp.kotlinx.gettext.trn
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Fade-in/out content of the environment description; shows the tool update message,
 * whose link opens the environment's tools tab.
 */
internal fun ComposableFadeContent(
    i18n: I18n,
    updatableTools: List<InstalledToolViewState>,
    openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit
): @Composable AnimatedVisibilityScope.() -> Unit {
    return {
        val updateMessage = when (updatableTools.size) {
            0 -> i18n.tr("No updates available")
            // Each non-empty case ends with a [link] tag, which TaggedText pairs with the onClick
            // below.
            1 -> i18n.tr("Update available for {{tool}}  [link]View[/link]", "tool" to updatableTools[0].name)
            // Example: five tools call trn with count 3 and give "Update available for A, B, and 3
            // more". With exactly three tools the count is 1, so English uses the singular form.
            2 -> i18n.tr(
                "Update available for {{tool1}} and {{tool2}}  [link]View[/link]",
                "tool1" to updatableTools[0].name,
                "tool2" to updatableTools[1].name,
            )

            else -> i18n.trn(
                "Update available for {0}, {1}, and 1 more  [link]View[/link]",
                "Update available for {0}, {1}, and {2,number,integer} more  [link]View[/link]",
                updatableTools.size - 2,
                updatableTools[0].name, updatableTools[1].name, updatableTools.size - 2,
            )
        }
        // Every case passes a null highlight target, so the Tools tab opens without marking any
        // single tool.
        TaggedText(
            text = updateMessage,
            onClick = { openEnvironment(GatewayEnvironmentTab.Tools, null) },
        )
    }
}
