/*
 * Builds form controls for an installed tool's configuration: four directory path inputs bound to
 * an IDEDirectories value, and a row for editing JVM options. IDEDirectoriesInput reads each
 * directory from the value and renders it through IDEDirectoryInput. It reports each edit upward
 * as a whole new IDEDirectories, so the caller owns the state and must pass the updated value back
 * in. EditJvmOptionsField records a statistics event and then hands control to the caller's click
 * handler.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput

@Composable
private fun IDEDirectoryInput(
    path: String,
    name: LocalizableString,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    validate: ((String) -> String)? = null,
) {
    val i18n = LocalI18n.current
    val label = name.localize(i18n)
    // The onChange lambda forwards the typed text to the caller and returns that same text as its
    // result, so the text PathInput gets back is exactly what was entered.
    PathInput(
        path = path,
        onChange = {
            onChange(it)
            it
        },
        placeholder = i18n.tr("Select\u2026"),
        label = label,
        enabled = enabled,
        isDirectory = true,
        validate = validate
    )
}

@Composable
private fun IDEDirectoriesInput(
    ideDirectories: IDEDirectories,
    onChange: (IDEDirectories) -> Unit,
    enabled: Boolean = true,
    validateConfig: ((String) -> String)? = null,
    validateSystem: ((String) -> String)? = null,
    validatePlugins: ((String) -> String)? = null,
    validateLogs: ((String) -> String)? = null,
) {
    // A missing directory shows as an empty field. Each edit copies the current value and replaces
    // only this one directory, wrapping the raw text in ExpandablePath, while the other three stay
    // as they were.
    IDEDirectoryInput(
        ideDirectories.config?.value ?: "",
        trl("Config directory"),
        { onChange(ideDirectories.copy(config = ExpandablePath(it))) },
        enabled = enabled,
        validate = validateConfig
    )
    IDEDirectoryInput(
        ideDirectories.system?.value ?: "",
        trl("System directory"),
        { onChange(ideDirectories.copy(system = ExpandablePath(it))) },
        enabled = enabled,
        validate = validateSystem
    )
    IDEDirectoryInput(
        ideDirectories.plugins?.value ?: "",
        trl("Plugins directory"),
        { onChange(ideDirectories.copy(plugins = ExpandablePath(it))) },
        enabled = enabled,
        validate = validatePlugins
    )
    IDEDirectoryInput(
        ideDirectories.logs?.value ?: "",
        trl("Logs directory"),
        { onChange(ideDirectories.copy(logs = ExpandablePath(it))) },
        enabled = enabled,
        validate = validateLogs
    )
}

@Composable
private fun EditJvmOptionsField(onClick: () -> Unit) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    Field {
        TextButton(
            text = trl("Edit"),
            onBackground = Button.Secondary,
        ) {
            // The event is recorded before onClick runs, so it is logged even if the handler
            // throws.
            statisticsManager.event {
                ToolboxButtonClicked(
                    buttonName = "Edit JVM options"
                )
            }
            onClick()
        }

        Label(
            trl(
                "Path to a file that contains additional custom JVM options appended to the ones set in Toolbox."
            ).localize(i18n), scheme = Label.Scheme.Grey
        )
    }
}
