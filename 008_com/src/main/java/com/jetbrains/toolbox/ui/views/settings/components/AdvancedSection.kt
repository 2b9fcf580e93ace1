/*
 * Renders the collapsible Advanced settings section: a build-number toggle, an additional HTTP
 * header name and value pair, a warning line, and drop-downs for renderer and HTTP logging
 * verbosity. Controls read the settings flow, collected as Compose state, and write back through
 * updateAdvancedSettings, updateInternalSettings or a direct update of the flow, so each change
 * recomposes the section. The header value is handled apart from that flow: it lives in local
 * remembered state, is fetched from the settings manager on the IO dispatcher, and is written
 * through setApiKeyHeaderValue.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.calculateEndPadding

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.updateAdvancedSettings
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

@Composable
fun AdvancedSection(onClick: () -> Unit, expanded: Boolean) {
    val i18n = LocalI18n.current
    val settingsManager = LocalSettingsManager.current
    // Each recomposition reads the latest snapshot, so every control below reflects the current
    // value of the flow.
    val settings by settingsManager.settings.collectAsState()

    // The section's callback passes a FusEnums.UIGenerator that is ignored here; keying remember
    // on onClick builds a new adapter only when onClick itself changes.
    CollapsibleSection(label = i18n.tr("Advanced"), expanded = expanded, onExpandedChanged = remember(onClick) { { _: FusEnums.UIGenerator -> onClick() } }) {
        BooleanPreference(
            label = i18n.tr("Display build numbers for installed tools"),
            value = settings.advanced.showInstalledBuild,
            onChange = { updateAdvancedSettings(settingsManager) { current -> current.copy(showInstalledBuild = it) } },
        )

        // Null means the value has not been fetched yet. With no header name set it starts as an
        // empty string, so the fetch below is skipped. For example, name "" gives "" and loaded
        // true, while name "X-Key" gives null and an empty, not-loaded field until the fetch
        // finishes. Because remember has no key, this choice is made only on first composition.
        var headerValue by remember { mutableStateOf(if (settings.advanced.apiKeyHeader.isEmpty()) "" else null) }
        val headerValueIsLoaded = headerValue != null

        // A name edit goes straight into the settings flow, while a value edit is stored through
        // the settings manager and also copied into headerValue so the field shows the typed text
        // without another fetch.
        KeyWithSecretValue(
            label = i18n.tr("Additional HTTP header"),
            description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
            placeholder1 = i18n.tr("Name"),
            placeholder2 = i18n.tr("Value"),
            value1 = settings.advanced.apiKeyHeader,
            value2 = headerValue ?: "",
            valueIsLoaded = headerValueIsLoaded,
            paddings = PaddingValues(APP_HORIZONTAL_PADDING, 3.5.unit),
            onValueChanged1 = { newValue -> settingsManager.settings.update { current -> current.copy(advanced = current.advanced.copy(apiKeyHeader = newValue)) } },
            onValueChanged2 = { newValue ->
                settingsManager.setApiKeyHeaderValue(newValue)
                headerValue = newValue
            }
        )

        // The stored header value is read lazily on the IO dispatcher
        LaunchedEffect(Unit) {
            // The effect runs once per entry into composition and sees the loaded flag as it was
            // at that moment.
            if (!headerValueIsLoaded) {
                // The fetch waits 500 ms after the section is composed before it starts.
                delay(500)
                // The child coroutine belongs to the effect's scope, so it is cancelled if the
                // section leaves composition. Assigning the fetched value to snapshot state
                // triggers a recomposition that fills the field.
                launch(Dispatchers.IO) {
                    headerValue = settingsManager.getApiKeyHeaderValue()
                }
            }
        }

        Field {
            // Providing the warning colour as content colour makes both the text and the icon draw
            // in it.
            CompositionLocalProvider(LocalContentColor provides WARNING_TEXT_COLOR.current) {
                // The [icon]warning[/icon] markup is replaced by the composable stored under the
                // "warning" key of the tags map.
                TaggedText(text = i18n.tr("[icon]warning[/icon] Do not change these settings unless you are advised to"), tags = mapOf("warning" to { Icon("warning.svg") }))
            }
        }

        // Start and end paddings come from the defaults, resolved for left-to-right layout, with a
        // custom top of 0.75 unit and a bottom of 1 unit. Items are built from
        // GraphicsApi.AVAILABLE and labelled with each entry's name.
        Field(
            paddings = PaddingValues(DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr), 0.75.unit, DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr), 1.unit),
            labelContent = {
                DangerousSettingsLabel(
                    i18n.tr("Renderer:"),
                    modifier = Modifier.testTag("rendererLabelTestTag")
                )
            },
            fieldContent = {
                Select(
                    GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) },
                    value = settings.internal.graphicsApi,
                    onSelectedItemChanged = { selected ->
                        updateInternalSettings(settingsManager) { current -> current.copy(graphicsApi = selected) }
                    },
                    fieldModifier = Modifier.testTag("rendererTestTag"),
                    textModifier = Modifier.testTag("rendererDropdownTextTag"),
                )
            },
        )

        // Unlike the renderer field, this one keeps the default top padding. Its four labels are
        // fixed strings and do not go through i18n.tr.
        Field(
            paddings = PaddingValues(DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr), DefaultFieldPaddings.calculateTopPadding(), DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr), 1.unit),
            labelContent = {
                DangerousSettingsLabel(
                    i18n.tr("Verbose HTTP logging:"),
                    modifier = Modifier.testTag("httpLoggingLabelTestTag")
                )
            },
            fieldContent = {
                Select(
                    listOf(
                        SelectItem("None", HttpLoggingVerbosity.None),
                        SelectItem("Basic", HttpLoggingVerbosity.Basic),
                        SelectItem("Headers", HttpLoggingVerbosity.Headers),
                        SelectItem("Body", HttpLoggingVerbosity.Body)
                    ),
                    value = settings.advanced.httpLoggingVerbosity,
                    onSelectedItemChanged = { selected ->
                        updateAdvancedSettings(settingsManager) { current -> current.copy(httpLoggingVerbosity = selected) }
                    },
                )
            },
        )
    }
}

@Composable
private fun DangerousSettingsLabel(text: String, modifier: Modifier = Modifier) {
    // The text gets a leading space and a start inset equal to the current font size read as dp,
    // so a 13 sp style indents it by 13 dp.
    Label(
        " $text",
        modifier = modifier.padding(start = LocalTextStyle.current.fontSize.value.dp),
    )
}
