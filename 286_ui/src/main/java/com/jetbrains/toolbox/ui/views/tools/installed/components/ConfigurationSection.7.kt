/*
 * Renders the configuration part of an installed tool's settings as a collapsible form with an
 * optional display-name input and an optional heap-size input, each shown only when the view state
 * flags it. Edits pass up through callbacks into coroutines that call the view model's setters,
 * while the fields keep their own remembered text so each keystroke shows at once. Both fields
 * reset their local text when the model's remDevId changes. The heap-size field parses whole
 * mebibytes, validates them and reports them back with an "m" suffix.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormColumn
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.layout.CollapsibleSection
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ConfigurationSectionContent(
    config: InstalledToolSettingsViewState.ConfigurationSection,
    model: InstalledToolMetaViewModel,
) {
    // remDevId is read here only to key the remembered state below.
    val remDevId = model.remDevId
    // The scope is tied to this composition, so pending setter calls are cancelled when the
    // section leaves the screen.
    val localScope = rememberCoroutineScope()

    CollapsibleSection {
        FormColumn {
            if (config.hasDisplayNameField) {
                // Keyed on the environment, so switching it replaces whatever text was typed.
                var displayName by remember(remDevId) { mutableStateOf(TextFieldValue(config.displayName)) }
                DisplayNameField(displayName) { value ->
                    displayName = value
                    // Local state is updated first so the field shows the new text right away; the
                    // model call runs asynchronously and is not awaited.
                    localScope.launch { model.setDisplayName(value.text) }
                }
            }

            if (config.hasHeapSizeField) {
                // recreate the heap size field for each environment
                key(remDevId) {
                    // Each reported edit launches its own setXmx call, and nothing here cancels an
                    // earlier call when a newer value arrives.
                    XmxField(config.xmx, config.defaultXmx) { xmx ->
                        localScope.launch { model.setXmx(xmx) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DisplayNameField(value: TextFieldValue, onInput: (TextFieldValue) -> Unit) {
    val i18n = LocalI18n.current

    Field {
        Input(
            value = value,
            onInput = onInput,
            label = i18n.tr("Display name"),
        )
    }
}

@Composable
private fun XmxField(
    xmx: String?,
    defaultXmx: String,
    onChange: (String) -> Unit
) {
    val i18n = LocalI18n.current
    // A stored value such as "2048m" becomes 2048; a null or unparsable value, e.g. "2g", gives
    // null.
    val normalizedXmx = xmx?.removeSuffix("m")?.toLongOrNull()
    // An unparsable default falls back to 0, so any non-negative stored value then passes the
    // range check below.
    val normalizedDefaultXmx = defaultXmx.removeSuffix("m").toLongOrNull() ?: 0L
    // This is remembered without keys, so later xmx arguments do not change the text; the caller's
    // key(remDevId) is what resets it.
    val inputValueState = remember { mutableStateOf(TextFieldValue(normalizedXmx?.toString().orEmpty())) }

    // source of truth for invalid xmx
    // it's intended to ignore empty values. In such a case default value will be used
    val isInvalidXmxState = remember(inputValueState) { derivedStateOf { (inputValueState.value.text.toLongOrNull() == null && inputValueState.value.text.isNotEmpty()) } }

    // the input field is valid when either empty or a valid Long
    val isValidXmxState = remember { derivedStateOf { isInvalidXmxState.value.not() } }
    // This compares the stored xmx, not the typed text, so it changes only when a new xmx comes
    // back from the model: with xmx "256m" and default "512m", 256 < 512 raises the range error,
    // and a missing xmx never does.
    val isOutOfRangeXmxState = remember(normalizedXmx, normalizedDefaultXmx) { derivedStateOf { normalizedXmx?.let { xmx -> xmx < normalizedDefaultXmx } == true } }

    Field(
        description = {
            Box {
                // The default hint shows only while neither error message is visible.
                FastFadeInOut(isValidXmxState.value && !isOutOfRangeXmxState.value) {
                    Text(i18n.tr("Heap size in mebibytes. Default is {{size}} MiB", "size" to normalizedDefaultXmx.toString()))
                }
                FastFadeInOut(isInvalidXmxState.value) {
                    Text(
                        text = i18n.tr("Heap size must be a number"),
                        style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.redText.current)
                    )
                }
                FastFadeInOut(isOutOfRangeXmxState.value) {

                    Text(
                        text = i18n.tr("Heap size cannot be less than {{minValue}} MiB", "minValue" to normalizedDefaultXmx.toString()),
                        style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.redText.current)
                    )
                }
            }
        }
    ) {
        // Input reads this copy while validation reads inputValueState, and onInput writes the
        // same value to both.
        var copyInputValue by remember { mutableStateOf(inputValueState.value) }

        Input(
            value = copyInputValue,
            onInput = {
                inputValueState.value = it
                copyInputValue = it

                // only non-empty values that differ from the current one are reported, with the 'm' suffix
                if (isValidXmxState.value && !it.text.isEmpty() && (it.text.toLongOrNull() != normalizedXmx)) {
                    // inputValueState is written before this check, so the derived validity
                    // already reflects the new text; typing "1024" with a stored 2048 sends
                    // "1024m", while typing "2048" sends nothing.
                    onChange(it.text + "m")
                }
            },
            singleLine = true,
            label = i18n.tr("Heap Size (MiB)"),
            isError = !isValidXmxState.value,
            modifier = Modifier.weight(1f)
        )
    }
}
