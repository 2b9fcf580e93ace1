/*
 * Renders an Install button for one available tool. A click first logs a usage event to the
 * available-tools counter and then calls the supplied install callback. The button's semantics
 * text names the tool, so assistive technology announces more than the bare "Install" title.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Button

class AvailableToolInstallContent(
    private val i18n: I18n,
    private val availableTool: AvailableToolViewState,
    private val statistics: StatisticsManager,
    private val install: () -> Unit,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Button(
            title = i18n.tr("Install"),
            onClick = {
                statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
                    // Each click is recorded as a mouse-driven install from the tools tab. The
                    // event is tagged with the tool id and its latest build number before
                    // install() runs.
                    action = FusEnums.UIAction.INSTALL
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = availableTool.toolId
                    source = FusEnums.UISource.TOOL_TAB
                    build = availableTool.latestBuildNumber
                }

                install()
            },
            modifier = Modifier.semantics { setText(AnnotatedString(i18n.tr("Install {{toolName}}", "toolName" to availableTool.name))) }
        )
    }
}
