/*
 * Renders the collapsible "Advanced" settings section in Compose. It has a toggle for showing
 * installed build numbers, a warning banner, and dropdowns for the renderer and for HTTP logging
 * verbosity. Each control reads its value from the settings state collected from the settings
 * manager. It writes back through updateAdvancedSettings or updateInternalSettings with a copy of
 * the old settings, so the section redraws when the new state arrives. The two dropdown labels
 * share a private helper that indents them.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.updateAdvancedSettings
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

@Composable
fun AdvancedSection(onClick: () -> Unit, expanded: Boolean) {
    val i18n = LocalI18n.current
    val settingsManager = LocalSettingsManager.current
    // Collecting as state makes the section recompose whenever the settings flow emits, so no
    // control keeps a local copy of its value.
    val settings by settingsManager.settings.collectAsState()

    CollapsibleSection(
        sectionTitle = i18n.tr("Advanced"),
        expanded = expanded,
        onClick = remember(onClick) { { _: FusEnums.UIGenerator -> onClick() } }
    ) {
        BooleanPreference(
            i18n.tr("Display build numbers for installed tools"),
            settings.advanced.showInstalledBuild,
            {
                // copy replaces only showInstalledBuild with the toggled value and keeps every
                // other advanced field as it was.
                settingsManager.updateAdvancedSettings { old -> old.copy(showInstalledBuild = it) }
            }
        )
        Field {
            // The warning color is provided as the content color, so both the text and the inlined
            // icon take that color.
            CompositionLocalProvider(LocalContentColor provides WARNING_TEXT_COLOR.current) {
                TaggedText(
                    text = i18n.tr("[icon]warning[/icon] Do not change these settings unless you are advised to"),
                    tags = mapOf("warning" to { TBWarningIcon() })
                )
            }
        }
        // Start and end padding come from DefaultFieldPaddings resolved for left-to-right layout,
        // while top is 0.75 unit and bottom is 1 unit.
        Field(
            paddingValues = PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top= 0.75.unit,
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit),
            control = {
                Select(
                    items = GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) },
                    selectedItem = settings.internal.graphicsApi,
                    onItemSelected = {
                        settingsManager.updateInternalSettings { old -> old.copy(graphicsApi = it) }

                    },
                    controlModifier = Modifier.testTag("rendererTestTag"),
                    dropdownTextModifier = Modifier.testTag("rendererDropdownTextTag") )
            }) {
            DangerousSettingsLabel(i18n.tr("Renderer:"), modifier = Modifier.testTag("rendererLabelTestTag"))
        }
        // These labels are fixed strings rather than i18n.tr lookups, and the list is built again
        // on each recomposition.
        val verbosityChoices = listOf(SelectItem("None", HttpLoggingVerbosity.None),
            SelectItem("Basic", HttpLoggingVerbosity.Basic),
            SelectItem("Headers", HttpLoggingVerbosity.Headers),
            SelectItem("Body", HttpLoggingVerbosity.Body))
        // The padding matches the renderer field except that the top uses the default field top
        // padding.
        Field(
            paddingValues = PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top= DefaultFieldPaddings.calculateTopPadding(),
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit),
            control = {
                Select(
                    items = verbosityChoices,
                    selectedItem = settings.advanced.httpLoggingVerbosity,
                    onItemSelected = {
                        settingsManager.updateAdvancedSettings { old -> old.copy(httpLoggingVerbosity = it) }
                    }
                )
            }
        ) {
            DangerousSettingsLabel(i18n.tr("Verbose HTTP logging:"), modifier = Modifier.testTag("httpLoggingLabelTestTag"))
        }
        }
    }


/**
 * The font size number is reused as a dp value, so a 14sp text style gives a 14.dp start padding.
 */
@Composable
private fun DangerousSettingsLabel(text: String, modifier: Modifier = Modifier) {
    // prefix a space and pad the start by one font size
    Label(text = " $text", modifier = modifier.padding(start = LocalTextStyle.current.fontSize.value.dp))
}
