/*
 * Renders the collapsible "Advanced" settings section, which holds an additional header name/value
 * editor, a yellow warning and dropdowns for the renderer, the log level and HTTP request logging.
 * Displayed values come from SettingsViewState.Advanced, and every edit or selection is passed to
 * the matching SettingsViewModel.Advanced handler. Expansion is controlled by the caller when
 * expanded is non-null; otherwise a local flag holds it. The renderer and log level rows appear
 * only when their state values are non-null, while the HTTP logging row is always shown.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.settings.LocalBoldSectionHeader
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.InlineIcon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Passing expanded makes the section controlled: the caller must then flip its own flag in
 * onHeaderClick, because clicks never touch the local flag in that mode.
 */
@Composable
internal fun AdvancedSection(
    model: SettingsViewModel.Advanced,
    state: SettingsViewState.Advanced,
    remDevId: DevEnvironmentId? = null,
    modifier: Modifier = Modifier,
    expanded: Boolean? = null,
    onHeaderClick: () -> Unit = {}
) {
    val i18n = LocalI18n.current
    // Used only when the caller does not control the expanded state
    var internalExpanded by remember { mutableStateOf(false) }
    // The effective state is expanded ?: internalExpanded, so expanded = false keeps it closed
    // even when the local flag is true, and null falls back to the flag.
    CollapsibleSection(
        modifier = modifier,
        title = {
            Text(
                i18n.tr("Advanced"),
                fontWeight = if (LocalBoldSectionHeader.current) FontWeight.Bold else null
            )
        },
        expanded = expanded ?: internalExpanded,
        onHeaderClick = remember(expanded, model, onHeaderClick) {
            {
                // The lambda is remembered with expanded, model and onHeaderClick as keys, so
                // switching between controlled and local mode rebuilds it and the branch below
                // sees the current mode.
                if (expanded == null) {
                    internalExpanded = !internalExpanded
                    if (internalExpanded) {
                        // The expand event is reported only on the false-to-true toggle, so
                        // collapsing sends nothing; in controlled mode no event is sent from here
                        // at all.
                        model.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    }
                } else {
                    onHeaderClick()
                }
            }
        },
        content = {
            Field {
                SecondaryText(i18n.tr("Installed tools options"))
            }
            var name by remember { mutableStateOf(TextFieldValue(state.additionalHeaderName)) }
            var value by remember { mutableStateOf(state.additionalHeaderValue?.let { TextFieldValue(it) }) }
            KeyValueField(
                key = name,
                onKeyChange = remember(model) {
                    { newKey: TextFieldValue ->
                        if (newKey.text != name.text) {
                            // The model is called only when the text differs, so cursor or
                            // selection moves, which also arrive as a new TextFieldValue, stay
                            // local. The name and value fields are seeded from state only on first
                            // composition, because their remember has no key.
                            model.onAdditionalHeaderNameChange(newKey.text)
                        }
                        // Local state is always updated, including for selection-only changes, so
                        // the caret position is kept.
                        name = newKey
                    }
                },
                value = value,
                onValueChange = remember(model) {
                    { newValue: TextFieldValue ->
                        if (newValue.text != value?.text) {
                            // value starts as null when state.additionalHeaderValue is null, so
                            // even an empty first change compares "" with null and reaches the
                            // model with "".
                            model.onAdditionalHeaderValueChange(newValue.text)
                        }
                        value = newValue
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.fillMaxHeight().height(16.dp))
            Field {
                // Yellow status colour marks the following settings as risky; the [icon] tag is
                // rendered through the matching "warning" InlineIcon.
                WithContentColor(CrystalPalette.Statuses.yellowText) {
                    TaggedText(
                        i18n.tr("[icon]warning[/icon] Do not change these settings unless you are advised to"),
                        inlineIcons = listOf(InlineIcon("warning") { WarningIcon() })
                    )
                }
            }
            Spacer(modifier = Modifier.fillMaxHeight().height(16.dp))
            state.selectedGraphicsApi?.let { selectedRenderer ->
                Field(
                    content = {
                        Select(
                            GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) },
                            selectedRenderer,
                            dropdownTextModifier = Modifier.testTag("rendererDropdownTextTag"),
                            dropdownModifier = Modifier.testTag("rendererTestTag"),
                            onSelectedChange = remember(model) { model::onGraphicsApiChange }
                        )
                    }
                ) {
                    // The row is omitted when selectedGraphicsApi is null. The choices are every
                    // GraphicsApi.AVAILABLE entry labelled by its name.
                    DangerousSettingsLabel(
                        text = i18n.tr("Renderer:"),
                        modifier = Modifier.testTag("rendererLabelTestTag")
                    )
                }
            }
            Spacer(modifier = Modifier.fillMaxHeight().height(16.dp))
            state.loggingLevel?.let { selectedLoggingLevel ->
                Field(
                    content = {
                        Select(
                            state.availableLoggingLevels.map { item -> SelectItem(item.displayName, item) },
                            selectedLoggingLevel,
                            onSelectedChange = remember(model) { model::onLoggingLevelChange }
                        )
                    }
                ) {
                    // With a remote dev environment id, the same level selector is labelled as the
                    // agent's log level.
                    DangerousSettingsLabel(
                        modifier = Modifier.testTag("logLevelLabelTestTag"),
                        text = if (remDevId == null) i18n.tr("Log level:") else i18n.tr("Agent log level:")
                    )
                }
            }
            Spacer(modifier = Modifier.fillMaxHeight().height(16.dp))
            Field(
                content = {
                    Select(
                        state.availableHttpLoggingVerbosity.map {
                            // Unlike the rows above, this one has no null guard: it is always
                            // shown and uses httpLoggingVerbosity directly as the selection.
                            SelectItem(
                                it.displayName,
                                it
                            )
                        },
                        state.httpLoggingVerbosity,
                        onSelectedChange = remember(model) { model::onHttpLoggingChangeHandler }
                    )
                }
            ) {
                DangerousSettingsLabel(
                    i18n.tr("HTTP requests log:"),
                    modifier = Modifier.testTag("httpLoggingLabelTestTag")
                )
            }
        })
}
