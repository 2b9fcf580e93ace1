/*
 * Renders the form field for editing a generated shell script's name, along with the status of the
 * directory the scripts go to. ShellScriptNameField collects the settings flow and asks the
 * launcher-directory manager for the display path. It validates that path only while generation is
 * enabled, then chooses what Field shows in its error and description slots. Name edits are
 * checked on every keystroke and reach the caller only when they pass. Every Configure link or
 * button calls navigateToShellScriptGenerationOptions, which logs a usage counter and then opens
 * settings at the shell scripts section.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLauncherNameValidator
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

/**
 * Records an OPEN action with the MOUSE generator on the self-settings UI counter, then opens the
 * Settings screen with the shell scripts field expanded; all three clickable entries in this file
 * share it, so they log the same event.
 */
private fun navigateToShellScriptGenerationOptions(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }
    navigator.navigate(Screen.Settings(opennedField = FormFields.ShellScripts))
}

@Composable
fun ShellScriptNameField(
    scriptName: String?,
    defaultShellScriptName: String,
    onChange: (String) -> Unit,
) {
    val shellLaunchersDirectoryManager = LocalShellLaunchersDirectoryManager.current
    val shellLauncherNameValidator = LocalShellLauncherNameValidator.current

    val settingManager = LocalSettingsManager.current
    val i18n = LocalI18n.current

    val settings by settingManager.settings.collectAsState()

    // Keyed on scriptName and the enabled flag, so a new name from the caller or toggling
    // generation resets the flag to false; only the input's onChange sets it. It lives outside
    // Field so Description can read it as well.
    var shellScriptNameErrorState by remember(scriptName, settings.shellScripts.enabled) {
        mutableStateOf(false)
    }

    val shellScriptEnabled = settings.shellScripts.enabled

    // Keyed on the whole settings object, so the path is re-read from the manager whenever any
    // setting changes; a null display path becomes an empty string.
    val shellScriptsLocation =
        remember(settings) { shellLaunchersDirectoryManager.launchersDirectoryDisplayPath ?: "" }

    // Validation runs only while generation is enabled; when disabled, the result is forced to
    // Valid, so no location error competes with the disabled label in the error slot.
    val locationValidationResult = remember(shellScriptsLocation, shellScriptEnabled) {
        if (shellScriptEnabled) {
            shellLaunchersDirectoryManager.validateDirectory(shellScriptsLocation)
        } else {
            ShellLaunchersDirectoryValidationResults.Valid
        }
    }

    // True only for an Error whose isBlocking is set; Valid and non-blocking errors both give
    // false. A blocking error disables the input and dims the location text.
    val locationErrorIsBlocking =
        (locationValidationResult as? ShellLaunchersDirectoryValidationResults.Error)?.isBlocking == true

    // Slot choice, traced: generation off gives ShellScriptsDisabledLabel as the error and no
    // description; on with a non-Error result gives no error and a description; on with an Error
    // gives LocationErrorLabel plus the description.
    Field(
        error = if (!settings.shellScripts.enabled) {
            { ShellScriptsDisabledLabel() }
        } else if (locationValidationResult !is ShellLaunchersDirectoryValidationResults.Error) {
            null
        } else {
            { LocationErrorLabel(locationValidationResult) }
        },
        description = if (!settings.shellScripts.enabled) {
            null
        } else {
            {
                Description(
                    shellScriptsLocation, shellScriptNameErrorState, locationErrorIsBlocking,
                    locationValidationResult
                )
            }
        },
        content = {
            Row(verticalAlignment = Alignment.Bottom) {
                // Holds the text shown in the input; it resets to the caller's scriptName (null
                // becomes empty) when scriptName or the enabled flag changes, so rejected text
                // stays local until then.
                var shellScriptNameState by remember(
                    scriptName,
                    settings.shellScripts.enabled
                ) {
                    mutableStateOf(scriptName.orEmpty())
                }

                // Each keystroke updates the shown text even when invalid and recomputes the error
                // flag with the validator; a rejected name turns on isError and the hint in
                // Description, while the caller keeps its last accepted name.
                Input(
                    shellScriptNameState,
                    modifier = Modifier.testTag("shellScriptNameInput"),
                    isEnabled = shellScriptEnabled && !locationErrorIsBlocking,
                    placeholder = i18n.tr("Shell script name"),
                    placeholderWhenExpanded = defaultShellScriptName,
                    isError = shellScriptNameErrorState,
                    onChange = {
                        shellScriptNameState = it
                        shellScriptNameErrorState = !shellLauncherNameValidator.isValidName(it)
                        // Only valid names are reported to the caller
                        if (!shellScriptNameErrorState) {
                            onChange(it)
                        }
                    }
                )
            }
        }
    )
}

/**
 * Shows the error's localized verbose message followed by a Configure link; pressing the tagged
 * link goes to the shell scripts settings.
 */
@Composable
private fun LocationErrorLabel(
    locationError: ShellLaunchersDirectoryValidationResults.Error
) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current

    val i18n = LocalI18n.current
    // Replaces only the color of the inherited text style, so TaggedText keeps the surrounding
    // font and size but draws in the onError color.
    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(color = MaterialTheme.colors.onError)
    ) {
        TaggedText(
            text = i18n.tr(
                "{{validationError}}. [link]Configure…[/link]",
                "validationError" to locationError.verboseMessage.localize(i18n)
            ),
            modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
            onTagPress = {
                navigateToShellScriptGenerationOptions(statisticsManager, navigator)
            }
        )
    }
}

/**
 * Shown in the error slot while generation is disabled; its link leads to the same settings
 * section as the other entries.
 */
@Composable
private fun ShellScriptsDisabledLabel() {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current

    val i18n = LocalI18n.current
    TaggedText(
        text = i18n.tr("Shell scripts generation is disabled. [link]Configure…[/link]"),
        modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
        onTagPress = {
            navigateToShellScriptGenerationOptions(statisticsManager, navigator)
        }
    )
}

/**
 * Stacks three parts: a name hint that animates with the error flag, the location path, and a
 * Configure button shown only when validation returned Valid.
 */
@Composable
private fun Description(
    shellScriptsLocation: String,
    shellScriptNameErrorState: Boolean,
    locationErrorIsBlocking: Boolean,
    locationValidationResult: ShellLaunchersDirectoryValidationResults
) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current

    val i18n = LocalI18n.current

    // Caches breakable() per path so it is recomputed only when the path changes.
    val breakableShellScriptsLocation = remember(shellScriptsLocation) {
        shellScriptsLocation.breakable()
    }

    FastFadeInOut(
        shellScriptNameErrorState,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition
    ) {
        Text(
            text = i18n.tr("Shell script name can contain only letters, digits, and hyphens"),
            style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.onError)
        )
    }

    // With a blocking error the path uses the text field's disabled text color, matching the
    // disabled input; otherwise it uses the secondary text color.
    Text(
        text = i18n.tr("Location {{path}}", "path" to breakableShellScriptsLocation),
        color = if (locationErrorIsBlocking) TextFieldDefaults.textFieldColors().textColor(false).value
        else SECONDARY_TEXT_COLOR.current,
        style = MaterialTheme.typography.body2
    )

    // With an Error result the error slot already carries a Configure link, so the button appears
    // only for Valid.
    if (locationValidationResult == ShellLaunchersDirectoryValidationResults.Valid) {
        LinkButton(
            text = i18n.tr("Configure shell scripts generation…"),
            onClick = {
                navigateToShellScriptGenerationOptions(statisticsManager, navigator)
            },
            modifier = Modifier.testTag("configureShellScriptsGenerationButton")
        )
    }
}
