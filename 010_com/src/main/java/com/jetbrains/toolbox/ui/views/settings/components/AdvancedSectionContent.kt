/*
 * Builds the advanced-settings section as a composable extension on CollapsibleColumnScope. It
 * renders rows from one SettingsViewState.Advanced snapshot and sends user edits to a
 * SettingsViewModel.Advanced through callbacks built from that model. A row whose state property
 * is null is skipped, so the view state decides which optional settings appear. The patches
 * toggle, the warning field and the HTTP logging select are emitted whatever the state holds. The
 * header editor keeps its own remembered text-field state and forwards only text edits to the
 * model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Holds the state, translator and model for one composition; invoke is an extension operator, so
 * it can only be called inside a CollapsibleColumnScope.
 */
class AdvancedSectionContent(
    private val state: SettingsViewState.Advanced,
    private val i18n: I18n,
    private val model: SettingsViewModel.Advanced
) {
    @Composable
    operator fun CollapsibleColumnScope.invoke() {
        // A null showInstalledBuild hides the toggle entirely rather than showing it as off.
        state.showInstalledBuild?.let {
            BooleanPreference(
                label = i18n.tr("Display build numbers for installed tools"),
                value = it,
                onValueChange = ShowBuildNumbersChange(
                    model = model
                )
            )
        }
        BooleanPreference(
            label = i18n.tr("Allow updating tools via patches"),
            value = state.allowPatches,
            onValueChange = AllowPatchesChange(
                model = model
            )
        )
        // The same fixed description string is passed whatever the toggle's current value is.
        state.submitExceptionsAutomatically?.let {
            BooleanPreference(
                label = i18n.tr("Submit exceptions automatically"),
                description = i18n.tr("Exception messages are not submitted"),
                value = it,
                onValueChange = SubmitExceptionsChange(
                    model = model
                )
            )
        }
        // Any non-null header name enables the editor, even an empty one; only null removes the
        // row.
        state.additionalHeaderName?.let {
            // remember has no keys, so the field is seeded once; later changes to
            // state.additionalHeaderName do not overwrite what the user is typing while this row
            // stays composed.
            var name by remember { mutableStateOf(TextFieldValue(it)) }
            // A null header value seeds an empty field.
            var value by remember { mutableStateOf(TextFieldValue(state.additionalHeaderValue ?: "")) }
            // obscure is true whenever the state carries a header value, even an empty string, and
            // false when it is null.
            KeyWithSecretValue(
                title = i18n.tr("Additional HTTP header"),
                description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
                keyPlaceHolder = i18n.tr("Name"),
                valuePlaceholder = i18n.tr("Value"),
                key = name,
                value = value,
                obscure = state.additionalHeaderValue != null,
                padding = PaddingValues(
                    horizontal = APP_HORIZONTAL_PADDING,
                    vertical = 3.5.unit,
                ),
                // The model is only notified when the text changes, not on selection or cursor moves
                onKeyChange = {
                    if (it.text != name.text) {
                        // The raw text is forwarded, so clearing the field sends an empty string
                        // to the model.
                        model.onAdditionalHeaderNameChange(it.text)
                    }
                    name = it
                },
                onValueChange = {
                    if (it.text != value.text) {
                        // This uses the same text comparison as the key, so a cursor move in the
                        // value field updates only the local state.
                        model.onAdditionalHeaderValueChange(it.text)
                    }
                    value = it
                }
            )
            // Keyed on Unit, the effect starts once when the header row enters composition and is
            // cancelled when the row leaves; recompositions do not restart it.
            LaunchedEffect(Unit, block = AdditionalHeaderEffect(model))
        }

        // This row is emitted unconditionally, between the header editor and the renderer select.
        Field(
            label = WarningFieldContent(i18n = i18n)
        )

        state.graphicsApi?.let {
            // The start and end paddings are the defaults, but the top is a custom 0.75 units,
            // unlike the two logging rows below, which take the default top.
            Field(
                label = RendererLabel(i18n = i18n),
                paddings = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    top = 0.75.unit,
                    bottom = 1.unit
                ),
                content = RendererSelectContent(it, model)
            )
        }
        // The start and end paddings are resolved for left-to-right layout explicitly, so they do
        // not follow the actual layout direction.
        state.loggingLevel?.let { loggingLevel ->
            Field(
                label = LoggingLevelLabel(i18n = i18n),
                paddings = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    top = DefaultFieldPaddings.calculateTopPadding(),
                    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = 1.unit
                ),
                content = LoggingLevelSelectContent(state = state, level = loggingLevel, model = model)
            )
        }
        // Unlike the logging-level row, this row has no null check on the state and always
        // appears.
        Field(
            label = HttpLoggingLabel(i18n = i18n),
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = DefaultFieldPaddings.calculateTopPadding(),
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit
            ),
            content = HttpLoggingSelectContent(state = state, model = model)
        )
    }
}
