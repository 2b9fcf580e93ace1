/*
 * Shows an Install button for an available tool. Its visible text is a localized "Install", and
 * its accessibility text names the tool. A click first logs a statistics event to the
 * available-tools counter, then invokes the install callback. The event records the install
 * action, mouse generator, tool id, tool tab source and latest build number.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Button

@Composable
private fun AvailableToolInstall(
    i18n: I18n,
    availableTool: AvailableToolViewState,
    statistics: StatisticsManager,
    install: () -> Unit
) {
    Button(
        text = i18n.tr("Install"),
        modifier = Modifier.semantics {
            // Overriding the semantics text gives screen readers "Install <tool name>", so buttons
            // on different rows are distinguishable even though each shows the same label.
            text = AnnotatedString(i18n.tr("Install {{toolName}}", "toolName" to availableTool.name))
        },
        onClick = { statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
            action = UIAction.INSTALL
            generator = UIGenerator.MOUSE
            tool = availableTool.toolId
            source = UISource.TOOL_TAB
            // The build number is taken from the tool state's latest build at the moment of the
            // click.
            build = availableTool.latestBuildNumber
        }; install.invoke() }
    )
}
