/*
 * Renders the shell script name input for a tool, together with the state of the shell launchers
 * directory. ShellScriptNameField reads settings, validates the directory only while shell scripts
 * are enabled, and from that picks a label (disabled notice, location error or none) and a
 * Description. Name edits are checked by the name validator on each text change and forwarded
 * through onChange only when valid. Every "Configure…" link goes through
 * navigateToShellScriptGenerationOptions, which logs a statistics event and then opens Settings
 * with the shell scripts field highlighted.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.shell.validateDirectoryBlocking
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalShellLauncherNameValidator
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

/**
 * A null scriptName starts the input empty, so the placeholder defaultShellScriptName shows.
 * onChange receives only names the validator accepts.
 */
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
  // Keyed on the enabled flag, so toggling shell scripts on or off clears any name error.
  var shellScriptNameErrorState by remember(settings.shellScripts.enabled) { mutableStateOf(false) }
  val shellScriptEnabled = settings.shellScripts.enabled
  // Keyed on the whole settings object, so any settings change rereads the display path. A null
  // path becomes an empty string.
  val shellScriptsLocation = remember(settings) {
    shellLaunchersDirectoryManager.launchersDirectoryDisplayPath ?: ""
  }
  // The blocking validation runs during composition, but only when the path or the enabled flag
  // changes. While disabled, Valid is used, so no location error or blocking state can appear.
  val locationValidationResult = remember(shellScriptsLocation, shellScriptEnabled) {
    if (shellScriptEnabled) {
      shellLaunchersDirectoryManager.validateDirectoryBlocking(shellScriptsLocation)
    } else {
      ShellLaunchersDirectoryValidationResults.Valid
    }
  }
  // Only a blocking Error disables the input and dims the location text. A non-blocking Error
  // still shows the error label but leaves the input editable.
  val locationErrorIsBlocking: Boolean = locationValidationResult is ShellLaunchersDirectoryValidationResults.Error && locationValidationResult.isBlocking

  // The label is chosen in order: disabled notice, then location error, else none. The description
  // exists only while enabled. Across the three cases exactly one "Configure…" link is shown:
  // disabled gives the label link, Error gives the error-label link, and Valid gives the
  // description's LinkButton.
  Field(
    label = if (!shellScriptEnabled) {
      {
        ShellScriptsDisabledLabel()
      }
    } else if (locationValidationResult is ShellLaunchersDirectoryValidationResults.Error) {
      {
        LocationErrorLabel(locationValidationResult)
      }
    } else null,
    description = if (shellScriptEnabled) {
      {
        Description(
          shellScriptsLocation,
          shellScriptNameErrorState,
          locationErrorIsBlocking,
          locationValidationResult
        )
      }
    } else null
  ) {
    Row(verticalAlignment = Alignment.Bottom) {
      val enabled = settings.shellScripts.enabled
      // The typed name is reset whenever shell script generation is toggled
      var shellScriptNameState by remember(enabled) { mutableStateOf(TextFieldValue(scriptName ?: "")) }
      Input(
        shellScriptNameState,
        modifier = Modifier.testTag("shellScriptNameInput"),
        isError = shellScriptNameErrorState,
        enabled = shellScriptEnabled && !locationErrorIsBlocking,
        label = i18n.tr("Shell script name"),
        placeholder = defaultShellScriptName,
        onValueChange = {
          if (it.text != shellScriptNameState.text) {
            // Validation runs only when the text differs, so cursor or selection moves keep the
            // current error state. A rejected name sets the error and skips onChange, so the
            // caller keeps the last valid name. The field still shows the rejected text, because
            // the state is assigned after this check.
            shellScriptNameErrorState = !shellLauncherNameValidator.isValidName(it.text)
            if (!shellScriptNameErrorState) onChange(it.text)
          }

          shellScriptNameState = it
        }
      )
    }
  }
}

/**
 * Records a selfSettings counter with action OPEN and generator MOUSE before navigating. The three
 * configure links share it.
 */
private fun navigateToShellScriptGenerationOptions(statisticsManager: StatisticsManager, navigator: Navigator) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
  }
  navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.ShellScripts))
}

@Composable
private fun LocationErrorLabel(
  locationError: ShellLaunchersDirectoryValidationResults.Error,
) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // Sets the onError colour for both the message and its link text.
  CompositionLocalProvider(
    LocalTextStyle provides LocalTextStyle.current.copy(color = MaterialTheme.colors.onError),
  ) {
    // The localized verboseMessage fills {{validationError}}. Clicking the [link] part opens the
    // shell script settings.
    TaggedText(
      i18n.tr(
        "{{validationError}}. [link]Configure…[/link]",
        "validationError" to locationError.verboseMessage.localize(i18n),
      ),
      modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
      onLinkClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator) },
    )
  }
}

@Composable
private fun ShellScriptsDisabledLabel() {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // Uses the same test tag as the other configure links. This is unambiguous because at most one
  // of them is composed at a time.
  TaggedText(
    i18n.tr(
      "Shell scripts generation is disabled. [link]Configure…[/link]",
    ),
    modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
    onLinkClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator) },
  )
}

@Composable
private fun Description(
  shellScriptsLocation: String,
  shellScriptNameErrorState: Boolean,
  locationErrorIsBlocking: Boolean,
  locationValidationResult: ShellLaunchersDirectoryValidationResults,
) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // Cached per path so breakable() is not recomputed on every recomposition.
  val breakableShellScriptsLocation = remember(shellScriptsLocation) {
    shellScriptsLocation.breakable()
  }

  // The name-rule message fades in and expands vertically when the error flag turns true, and
  // shrinks out when it clears.
  FastFadeInOut(
    shellScriptNameErrorState,
    enterTransition = fastVerticalExpandTransition,
    exitTransition = fastVerticalShrinkTransition
  ) {
    Text(
      i18n.tr("Shell script name can contain only letters, digits, and hyphens"),
      style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.onError)
    )
  }
  Text(
    i18n.tr("Location {{path}}", "path" to breakableShellScriptsLocation),
    color = if (locationErrorIsBlocking) {
      // A blocking location error uses the text field's disabled text colour, matching the
      // disabled input.
      TextFieldDefaults.textFieldColors().textColor(false).value
    } else {
      SECONDARY_TEXT_COLOR.current
    },
    style = MaterialTheme.typography.body2,
  )
  // Shown only for Valid. On an Error the label already carries a configure link.
  if (locationValidationResult == ShellLaunchersDirectoryValidationResults.Valid) {
    LinkButton(
      text = i18n.tr("Configure shell scripts generation…"),
      onClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator) },
      modifier = Modifier.testTag("configureShellScriptsGenerationButton")
    )
  }
}
