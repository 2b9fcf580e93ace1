/*
 * Renders the terminal settings form from a SettingsViewState.Terminal snapshot and reports user
 * choices only through the two callbacks. TerminalSettingsContent builds the dropdown items, shows
 * the path input when the target is Custom, and adds notices for an unavailable selection or
 * failed discovery, with a retry link. CustomExecutableField keeps its own text state and sends
 * each changed path up as a new Custom target.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.layout.HSpacer

@Composable
fun TerminalSettingsContent(
    state: SettingsViewState.Terminal,
    onTargetChange: (TerminalLaunchTarget) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    // Items run in this order: Automatic, the discovered applications, the optional Custom entry,
    // then possibly a read-only entry for the current target; Select compares state.target against
    // these values.
    val items = buildList<SelectItem<TerminalLaunchTarget>> {
        add(SelectItem(TerminalLaunchTarget.Automatic, i18n.tr("Automatic")))

        val applications = state.applications
        addAll(applications.map { SelectItem(TerminalLaunchTarget.Selected(it.id), it.productName) })

        if (state.customExecutableSupported) {
            // The Custom item carries the stored executable, so choosing it brings back the last
            // path rather than an empty one.
            add(SelectItem(TerminalLaunchTarget.Custom(state.customExecutable), i18n.tr("Custom…")))
        }

        // Keep a selected terminal that is no longer among the discovered applications visible.
        val target = state.target
        // For example, with target Selected("x") and no application whose id is "x", no other item
        // would equal state.target without this extra entry.
        if (target is TerminalLaunchTarget.Selected && applications.none { it.id == target.terminalId }) {
            // The "(unavailable)" suffix appears only when the state flags the selection;
            // otherwise the bare id is the label.
            val label = if (state.selectedUnavailable) {
                i18n.tr("{{terminalId}} (unavailable)", "terminalId" to target.terminalId.value)
            } else {
                target.terminalId.value
            }
            add(SelectItem(target, readOnly = true) { Text(label) })
        }
    }

    Column(modifier = modifier) {
        Field(input = {
            Select(items = items, selectedValue = state.target, onSelectedChange = onTargetChange)
        }, label = { Text(i18n.tr("Terminal application:")) })

        if (state.target is TerminalLaunchTarget.Custom) {
            CustomExecutableField(state.customExecutable, onTargetChange)
        }

        if (state.selectedUnavailable) {
            Field {
                SecondaryText(i18n.tr("The selected terminal is not available."))
            }
        }

        if (state.discoveryFailed) {
            Field {
                Row {
                    SecondaryText(i18n.tr("Terminal applications could not be loaded."))
                    HSpacer(8.dp)
                    Link(
                        text = i18n.tr("Try again"),
                        onClick = onRefresh
                    )
                }
            }
        }
    }
}

@Composable
private fun CustomExecutableField(
    customExecutable: String,
    onTargetChange: (TerminalLaunchTarget) -> Unit
) {
    val i18n = LocalI18n.current
    // remember has no key, so the field keeps its own text while it stays composed; a later change
    // to customExecutable does not reset what the user typed.
    var executable by remember { mutableStateOf(TextFieldValue(customExecutable)) }

    Field {
        Input(
            value = executable,
            onValueChange = remember(onTargetChange) {
                {
                    // Only text edits reach onTargetChange; cursor or selection-only changes just
                    // update the local value. The lambda is rebuilt whenever onTargetChange
                    // changes.
                    if (it.text != executable.text) {
                        onTargetChange(TerminalLaunchTarget.Custom(it.text))
                    }
                    executable = it
                }
            },
            label = i18n.tr("Terminal executable"),
            placeholder = i18n.tr("Absolute path"),
            modifier = Modifier.testTag("terminalCustomExecutable")
        )
    }

    Field {
        SecondaryText(i18n.tr("The terminal must accept -e followed by the command, as xterm does."))
    }
}
