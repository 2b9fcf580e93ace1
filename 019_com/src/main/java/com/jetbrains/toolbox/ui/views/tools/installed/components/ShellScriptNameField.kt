/*
 * Renders the shell script name field for an installed tool, checking both the typed name and the
 * launchers directory before it passes edits on. ShellScriptNameField reads the settings and
 * managers from composition locals and validates the directory in a LaunchedEffect. From the
 * enabled flag and the validation result it picks a right-hand label and a bottom description, and
 * it decides whether the input can be edited. Valid name edits go to onChange, while rejected ones
 * only raise the error flag. The three "Configure" links all call
 * navigateToShellScriptGenerationOptions, which logs a statistics event, requests a highlight on
 * the shell scripts form field and then opens Settings.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLauncherNameValidator
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ShellScriptNameField(scriptName: String?, defaultShellScriptName: String, onChange: (name: String?) -> Unit) {
    val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager = LocalShellLaunchersDirectoryManager.current
    val shellLauncherNameValidator: ShellLauncherNameValidator = LocalShellLauncherNameValidator.current
    val settingManager: SettingsManager = LocalSettingsManager.current
    val i18n: I18n = LocalI18n.current
    val settings: SelfSettings by settingManager.settings.collectAsState()
    // Keyed on the enabled flag, so turning shell scripts off or on resets the name error to
    // false.
    var shellScriptNameErrorState by remember(settings.shellScripts.enabled) { mutableStateOf(false) }
    val shellScriptEnabled = settings.shellScripts.enabled
    // Recomputed on any settings change, not only a path change; a null display path becomes an
    // empty string.
    val shellScriptsLocation = remember(settings) {
        shellLaunchersDirectoryManager.launchersDirectoryDisplayPath.orEmpty()
    }
    // Keyed on location and enabled flag, so any change of either resets the result to null
    // (pending) until the effect below writes a new one.
    val (locationValidationResult, setLocationValidationResult) = remember(shellScriptsLocation, shellScriptEnabled) {
        mutableStateOf(null as ShellLaunchersDirectoryValidationResults?)
    }
    // Restarts and cancels the previous run whenever a key changes; when generation is disabled,
    // the directory is not checked and the result is set straight to Valid.
    LaunchedEffect(shellScriptsLocation, shellScriptEnabled) {
        if (shellScriptEnabled) {
            setLocationValidationResult(shellLaunchersDirectoryManager.validateDirectory(shellScriptsLocation))
        } else {
            setLocationValidationResult(ShellLaunchersDirectoryValidationResults.Valid)
        }
    }
    // A local val lets the is-checks below smart-cast to Error.
    val locationValidationResultState = locationValidationResult
    // Pending validation counts as blocking until a result arrives.
    val locationErrorIsBlocking = locationValidationResultState == null
            || (locationValidationResultState is ShellLaunchersDirectoryValidationResults.Error
            && locationValidationResultState.isBlocking())
    // The disabled label takes priority over a location error, so a directory error only shows
    // while generation is enabled.
    Field(
        rightExtra = when {
            !shellScriptEnabled -> {
                {
                    ShellScriptsDisabledLabel()
                }
            }
            locationValidationResultState is ShellLaunchersDirectoryValidationResults.Error -> {
                {
                    LocationErrorLabel(locationError = locationValidationResultState)
                }
            }
            else -> null
        },
        bottomExtra = when {
            shellScriptEnabled -> {
                {
                    Description(shellScriptsLocation, shellScriptNameErrorState, locationErrorIsBlocking, locationValidationResultState)
                }
            }
            else -> null
        },
        content = {
            Row(Modifier, Arrangement.Start, Alignment.Bottom) {
                val enabled = settings.shellScripts.enabled
                // Seeded from scriptName only when the enabled flag changes; later changes to
                // scriptName do not overwrite the typed text.
                var shellScriptNameState by remember(enabled) {
                    mutableStateOf(TextFieldValue(scriptName.orEmpty()))
                }
                // Editing needs both enabled generation and a settled location result that is not
                // a blocking error.
                Input(
                    modifier = Modifier.testTag("shellScriptNameInput"),
                    state = shellScriptNameState,
                    isError = shellScriptNameErrorState,
                    onChangeState = {
                        if (it.text != shellScriptNameState.text) {
                            // Example: if the validator rejects "a b", the error flag turns on and
                            // onChange is not called; deleting the space to give "ab" clears the
                            // flag and calls onChange("ab").
                            shellScriptNameErrorState = !shellLauncherNameValidator.isValidName(it.text)
                            if (!shellScriptNameErrorState) {
                                // This path never passes null; an empty text is passed as an empty
                                // string if the validator accepts it.
                                onChange(it.text)
                            }
                        }
                        shellScriptNameState = it

                    },
                    placeholder = defaultShellScriptName,
                    enabled = shellScriptEnabled && !locationErrorIsBlocking,
                    accessibilityHint = i18n.tr("Shell script name")
                )
            }
        }
    )
}

/**
 * Shows the animated name error, the location line and, only for a valid directory, a link to the
 * generation settings.
 */
@Composable
private fun Description(
    shellScriptsLocation: String,
    shellScriptNameErrorState: Boolean,
    locationErrorIsBlocking: Boolean,
    locationValidationResult: ShellLaunchersDirectoryValidationResults?
) {
    val highlightController = localHighlightController.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n: I18n = LocalI18n.current
    // Cached per path so breakable runs only when the location text changes.
    val breakableShellScriptsLocation = remember(shellScriptsLocation) {
        breakable(shellScriptsLocation)
    }
    // The name error message expands in when the flag turns on and shrinks away when it clears.
    FastFadeInOut(
        visible = shellScriptNameErrorState,
        enterTransition = fastVerticalExpandTransition,
        exitTransition = fastVerticalShrinkTransition,
    ) {
        Text(
            i18n.tr("Shell script name can contain only letters, digits, and hyphens"),
            style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.redText.current)
        )
    }
    Text(
        i18n.tr("Location {{path}}", "path" to breakableShellScriptsLocation),
        color = when {
            // A pending or blocking location uses the text field's disabled text colour, which
            // matches the disabled input.
            locationErrorIsBlocking -> TextFieldDefaults.textFieldColors().textColor(false).value
            else -> CrystalPalette.General.secondaryText.current
        },
        style = MaterialTheme.typography.body2,
    )
    // Hidden while the result is null and for any Error, including non-blocking ones, which are
    // shown by LocationErrorLabel instead.
    if (locationValidationResult == ShellLaunchersDirectoryValidationResults.Valid) {
        Link(
            modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
            text = i18n.tr("Configure shell scripts generation…")
        ) {
            navigateToShellScriptGenerationOptions(statisticsManager, navigator, highlightController)
        }
    }
}

/**
 * Shown instead of a location error when generation is off; its link leads to the same settings
 * destination.
 */
@Composable
private fun ShellScriptsDisabledLabel() {
    val highlightController = localHighlightController.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n: I18n = LocalI18n.current
    TaggedText(
        i18n.tr("Shell scripts generation is disabled. [link]Configure…[/link]"),
        modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
        onClick = {
            navigateToShellScriptGenerationOptions(statisticsManager, navigator, highlightController)
        }
    )
}

@Composable
private fun LocationErrorLabel(locationError: ShellLaunchersDirectoryValidationResults.Error) {
    val highlightController = localHighlightController.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n: I18n = LocalI18n.current
    // The red colour is applied through LocalTextStyle so that TaggedText picks it up without
    // taking a style argument.
    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(
            color = CrystalPalette.Statuses.redText.current
        )
    ) {
        TaggedText(
            text = i18n.tr(
                "{{validationError}}. [link]Configure…[/link]",
                "validationError" to locationError.verboseMessage.localize(i18n),
            ),
            modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
            onClick = {
                navigateToShellScriptGenerationOptions(statisticsManager, navigator, highlightController)
            }
        )
    }
}

/**
 * Called only from link clicks, so the event is always logged with a mouse generator.
 */
private fun navigateToShellScriptGenerationOptions(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    highlightController: HighlightController,
) {
    // Logs an OPEN action on the self settings counter before any navigation happens.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }
    // The highlight is requested before navigating, so it is already pending when the Settings
    // screen opens.
    highlightController.request(FormFields.ShellScripts)
    navigator.navigate(Screen.Settings())
}
