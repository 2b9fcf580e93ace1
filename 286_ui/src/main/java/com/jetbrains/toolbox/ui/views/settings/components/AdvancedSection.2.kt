/*
 * Helpers for the advanced settings section: a row layout that indents content and prefixes a
 * space, a label built on it, fixed display names for tinylog levels and HTTP logging verbosity,
 * and a validator that parses two port fields, saves the range through the view model and maps any
 * parse or range exception to translated error text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.app.network.InvalidPortRangeException
import com.jetbrains.app.network.PortOutOfRangeException
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.tinylog.Level

// Indents the content by one font size, followed by a single space.
@Composable
fun withDangerousSettingLayout(modifier : Modifier = Modifier, content: @Composable () -> Unit) {
    // The numeric sp value of the font size is reused as dp, so a 14.sp style gives 14.dp of start
    // padding.
    Row(modifier = modifier.padding(start = LocalTextStyle.current.fontSize.value.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text(text = " ")
        content()
    }
}

@Composable
private fun DangerousSettingsLabel(text: String, modifier : Modifier = Modifier) {
    withDangerousSettingLayout(modifier) { Text(text = text) }
}

/**
 * The when has no else branch, so a new Level constant makes this fail to compile until a name is
 * added.
 */
private fun Level.getDisplayName() = when(this) {
    Level.OFF -> "Off"
    Level.ERROR -> "Error"
    Level.WARN -> "Warn"
    Level.INFO -> "Info"
    Level.DEBUG -> "Debug"
    Level.TRACE -> "Trace"
}

private fun HttpLoggingVerbosity.getDisplayName() = when(this) {
    HttpLoggingVerbosity.None -> "None"
    HttpLoggingVerbosity.Basic -> "Basic"
    HttpLoggingVerbosity.Headers -> "Headers"
}

/**
 * Returns null once the range has been passed to the model, otherwise a translated message; the
 * two text fields themselves are never changed.
 */
private fun validateAndSaveSshPortRange(model: SettingsViewModel.Advanced,
                            i18n: I18n,
                            startTextFieldValueState: MutableState<TextFieldValue>,
                            endTextFieldValueState: MutableState<TextFieldValue>): String? {
    var error: String? = null
    try {
        // toInt rejects empty text, surrounding spaces or "abc" with NumberFormatException, so the
        // model is called only when both fields parse.
        val start = startTextFieldValueState.value.text.toInt()
        val end = endTextFieldValueState.value.text.toInt()

        // The range exceptions may come from the PortRange constructor or from this call; either
        // one skips the save and picks its matching message.
        model.onSshDynamicPortForwardingRangeChange(
            PortRange(start, end)
        )
        error = null
    } catch (_: NumberFormatException) {
        error = i18n.tr("Argument should be a number")
    } catch (_: InvalidPortRangeException) {
        error = i18n.tr(
            "The lower bound of the port range should be less than the upper one"
        )
    } catch (_: PortOutOfRangeException) {
        error = i18n.tr(
            "The port range should be within the range [1, 65535]"
        )
    }
    return error
}
