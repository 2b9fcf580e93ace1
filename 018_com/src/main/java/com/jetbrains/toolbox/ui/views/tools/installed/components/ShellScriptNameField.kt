/*
 * Renders the shell script name input for an installed tool, along with labels that say whether
 * shell script generation is on and whether the launcher directory is usable. ShellScriptNameField
 * reads settings, the directory manager and the name validator from composition locals. When
 * scripts are enabled it validates the directory, and the result picks the leading label, the
 * description and whether the input is enabled. Name edits reach onChange only when the validator
 * accepts them. Each "Configure…" link logs a settings-open statistic and then opens the settings
 * screen with the shell scripts field highlighted.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults.Error
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.shell.validateDirectoryBlocking
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalShellLauncherNameValidator
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A null scriptName starts the field empty, and the placeholder then shows defaultShellScriptName;
 * onChange only ever receives names that pass isValidName.
 */
@Composable
fun ShellScriptNameField(
  scriptName: String?,
  defaultShellScriptName: String,
  onChange: (String) -> Unit
) {
  val shellLaunchersDirectoryManager = LocalShellLaunchersDirectoryManager.current
  val shellLauncherNameValidator = LocalShellLauncherNameValidator.current
  val settingManager = LocalSettingsManager.current
  val i18n = LocalI18n.current
  val settings by settingManager.settings.collectAsState()
  // Keyed on the enabled flag, so switching shell scripts on or off in settings clears any name
  // error back to false.
  var shellScriptNameErrorState by remember(settings.shellScripts.enabled) { mutableStateOf(false) }
  val shellScriptEnabled = settings.shellScripts.enabled

  // Keyed on the whole settings object, so any settings change re-reads the display path; a null
  // path becomes an empty string.
  val shellScriptsLocation =
    remember(settings) { shellLaunchersDirectoryManager.launchersDirectoryDisplayPath ?: "" }
  // Validation blocks and runs during composition, but only when the path or the enabled flag
  // changes. When scripts are disabled the directory is reported as Valid, so no location error
  // appears.
  val results = remember(shellScriptsLocation, shellScriptEnabled) {
    if (shellScriptEnabled) {
      shellLaunchersDirectoryManager.validateDirectoryBlocking(shellScriptsLocation)
    } else {
      ShellLaunchersDirectoryValidationResults.Valid
    }
  }

  val locationValidationResult = results

  // Only a blocking error disables the input and greys the location text; a non-blocking error
  // still shows the red label but leaves the name editable.
  val locationErrorIsBlocking =
    locationValidationResult is Error && locationValidationResult.isBlocking

  // The disabled case is checked first, so with scripts off and a bad directory only the disabled
  // label shows.
  Field(
    leading = when {
      !shellScriptEnabled -> ({
        ShellScriptsDisabledLabel()
      })
      locationValidationResult is Error -> ({
        LocationErrorLabel(locationValidationResult)
      })
      else -> null
    },
    description = when {
      shellScriptEnabled -> ({
        Description(
          shellScriptsLocation, shellScriptNameErrorState, locationErrorIsBlocking,
          locationValidationResult
        )
      })
      else -> null
    }
  ) {
    Row(verticalAlignment = Alignment.Bottom) {
      // Keyed on the enabled flag, so toggling it resets the text to scriptName; a later change to
      // scriptName alone does not replace what the user typed.
      val shellScriptNameState = remember(settings.shellScripts.enabled) {
        mutableStateOf(TextFieldValue(scriptName ?: ""))
      }
      Input(
        value = shellScriptNameState.value,
        modifier = Modifier.testTag("shellScriptNameInput"),
        onValueChange = {
          // Validate and report only when the text changed, not on selection/cursor moves
          if (it.text != shellScriptNameState.value.text) {
            // An invalid name is still stored in the field state below, so the user sees their
            // text marked as an error while the parent keeps the last valid name.
            shellScriptNameErrorState = !shellLauncherNameValidator.isValidName(it.text)
            if (!shellScriptNameErrorState) {
              onChange(it.text)
            }
          }
          shellScriptNameState.value = it
        },
        label = i18n.tr("Shell script name"),
        placeholder = defaultShellScriptName,
        isError = shellScriptNameErrorState,
        enabled = shellScriptEnabled && !locationErrorIsBlocking
      )
    }
  }
}

@Composable
private fun LocationErrorLabel(locationError: Error) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  // Supplies a red text style through LocalTextStyle so the TaggedText below renders the error in
  // red.
  CompositionLocalProvider(
    LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.Statuses.red.current)
  ) {
    // The localized verbose message fills {{validationError}}, and the [link] part is the
    // clickable region that opens the settings.
    TaggedText(
      i18n.tr(
        "{{validationError}}. [link]Configure…[/link]",
        "validationError" to locationError.verboseMessage.localize(i18n)
      ),
      Modifier.testTag("configureShellScriptsGenerationButton"),
      onClick = {
        navigateToShellScriptGenerationOptions(statisticsManager, navigator)
      }
    )
  }
}

@Composable
internal fun ShellScriptsDisabledLabel() {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  TaggedText(
    i18n.tr("Shell scripts generation is disabled. [link]Configure…[/link]"),
    Modifier.testTag("configureShellScriptsGenerationButton"),
    onClick = {
      navigateToShellScriptGenerationOptions(statisticsManager, navigator)
    }
  )
}

@Composable
private fun Description(
  shellScriptsLocation: String, shellScriptNameErrorState: Boolean,
  locationErrorIsBlocking: Boolean, locationValidationResult: ShellLaunchersDirectoryValidationResults
) {

  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  // Cached per path, so breakable is applied again only when the location changes.
  val breakableShellScriptsLocation = remember(shellScriptsLocation) { shellScriptsLocation.breakable() }

  // The character-rule hint expands in while the name is invalid and shrinks away once it becomes
  // valid.
  FastFadeInOut(
    shellScriptNameErrorState,
    enter = fastVerticalExpandTransition,
    exit = fastVerticalShrinkTransition
  ) {
    Text(
      i18n.tr("Shell script name can contain only letters, digits, and hyphens"),
      style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.red.current)
    )
  }
  Text(
    i18n.tr("Location {{path}}", "path" to breakableShellScriptsLocation),
    color = when {
      // A blocking error colours the path with the text field's disabled text colour, matching the
      // disabled input.
      locationErrorIsBlocking -> TextFieldDefaults.textFieldColors().textColor(enabled = false).value
      else -> CrystalPalette.General.secondaryText.current
    },
    style = MaterialTheme.typography.body2
  )

  // The configure link appears only for a valid directory; on an error, the leading label already
  // carries its own Configure link.
  if (locationValidationResult == ShellLaunchersDirectoryValidationResults.Valid) {
    Link(
      label = i18n.tr("Configure shell scripts generation…"),
      modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
      onClick = {
        navigateToShellScriptGenerationOptions(statisticsManager, navigator)
      }
    )
  }
}

private fun navigateToShellScriptGenerationOptions(
  statisticsManager: StatisticsManager,
  navigator: Navigator
) {
  // The statistic is logged before navigation, recorded as an OPEN action from the MOUSE
  // generator.
  statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
    setAction(FusEnums.UIAction.OPEN)
    setGenerator(FusEnums.UIGenerator.MOUSE)
  }
  navigator.navigate(
    Screen.Settings(highlightTarget = FormFields.ShellScripts)
  )
}
