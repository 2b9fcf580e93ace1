/*
 * Renders the collapsible "Advanced" settings section from a SettingsViewState.Advanced snapshot
 * and sends every user edit to the matching SettingsViewModel.Advanced callback. Most rows are
 * optional and appear only when their state field is non-null. The HTTP logging row and the
 * warning banner always appear. The header name and value fields and the SSH path field keep their
 * own remembered TextFieldValue state, and they notify the model only when the text actually
 * changes. A LaunchedEffect can seed an empty header value once the state reports a blank one.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.tinylog.Level

/**
 * Each model callback is wrapped in remember(model), so the same lambda instance is reused across
 * recompositions until a different model object is passed in.
 */
@Composable
fun AdvancedSection(
    state: SettingsViewState.Advanced,
    model: SettingsViewModel.Advanced,
) {
  val i18n = LocalI18n.current
  // A non-null remote environment id only changes the log-level label to "Agent log level:".
  val remDevId = LocalRemoteEnvironmentId.current
  CollapsibleSection(
    header = { Text(i18n.tr("Advanced")) },
    subHeader = i18n.tr("Advanced settings"),
    onSectionExpand = remember(model) { model::onSectionExpand },
  ) {
    // A null preference in the state hides its row entirely rather than showing a default value.
    state.showInstalledBuild?.let {
      BooleanPreference(
        label = i18n.tr("Display build numbers for installed tools"),
        value = it,
        onValueChange = remember(model) { model::onShowInstalledBuildChange },
      )
    }

    state.allowPatches?.let {
      BooleanPreference(
        label = i18n.tr("Allow updating tools via patches"),
        value = it,
        onValueChange = remember(model) { model::onAllowPatchesChange },
      )
    }

    state.submitExceptionsAutomatically?.let {
      BooleanPreference(
        label = i18n.tr("Submit exceptions automatically"),
        description = i18n.tr("Exception messages are not submitted"),
        value = it,
        onValueChange = remember(model) { model::onSubmitExceptionsAutomaticallyChange },
      )
    }

    state.additionalHeaderName?.let {
      // This is remembered without a key, so it takes the header name from state only on first
      // composition, and later state changes do not overwrite what the user is typing.
      var nameFieldState by remember { mutableStateOf(TextFieldValue(it)) }
      // Null means no local value exists yet, so the field shows an empty string but reports
      // secondValueProvided as false.
      var valueFieldState by remember { mutableStateOf<TextFieldValue?>(null) }
      // The header row resolves start and end padding with the current layout direction, so they
      // swap under right-to-left layout. The rows below always use left-to-right.
      val layoutDirection = LocalLayoutDirection.current
      KeyWithSecretValue(
        label = i18n.tr("Additional HTTP header"),
        description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
        firstLabel = i18n.tr("Name"),
        secondLabel = i18n.tr("Value"),
        firstValue = nameFieldState,
        secondValue = valueFieldState ?: TextFieldValue(""),
        secondValueProvided = valueFieldState != null,
        contentPaddings = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
          top = 3.5.unit,
          end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
          bottom = 3.5.unit
        ),
        onFirstValueChange = remember(model) {
          {
            // Only text differences are reported, so caret or selection moves do not call the
            // model. The full value is still stored so the selection survives.
            if (it.text != nameFieldState.text) {
              model.onAdditionalHeaderNameChange(it.text)
            }
            nameFieldState = it
          }
        },
        onSecondValueChange = remember(model) {
          {
            // When valueFieldState is null, its text is null, so even an empty first input ("" !=
            // null) is reported to the model.
            if (it.text != valueFieldState?.text) {
              model.onAdditionalHeaderValueChange(it.text)
            }
            valueFieldState = it
          }
        }
      )

      // The composition local is read here because it cannot be read inside the effect's
      // coroutine.
      val isTestingEnvironment = LocalTestingEnvironment.current
      // Keyed on the state's header value, so this check runs again whenever that value changes.
      // The condition is true only when the value is non-null and blank; a null value makes `==
      // true` false.
      LaunchedEffect(state.additionalHeaderValue) {
        if (!isTestingEnvironment &&
          valueFieldState == null &&
          state.additionalHeaderValue?.isBlank() == true
        ) {
          //no value set yet and none was set in Toolbox settings either
          model.onAdditionalHeaderValueChange("")
          // make the second value TextFieldValue non-null so that the blank string is displayed as initial value
          valueFieldState = TextFieldValue("")
        }
      }
    }

    // A label-only field with no widget. It shows the yellow warning line above the settings that
    // follow.
    Field(
      label = {
        WithContentColor(CrystalPalette.Statuses.yellow) {
          TaggedText(
            text = i18n.tr("[icon]warning[/icon] Do not change these settings unless you are advised to"),
            taggedComposable = mapOf("warning" to @Composable { Warning() })
          )
        }
      },
    )

    // Options come from GraphicsApi.AVAILABLE and are labelled by each entry's name.
    state.graphicsApi?.let { value ->
      Field(
        widget = {
          Select(
            modifier = Modifier.testTag("rendererTestTag"),
            valueModifier = Modifier.testTag("rendererDropdownTextTag"),
            values = GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) },
            selectedValue = value,
            onValueChange = remember(model) { model::onGraphicsApiChange }
          )
        },
        label = { DangerousSettingsLabel(text = i18n.tr("Renderer:"), modifier = Modifier.testTag("rendererLabelTestTag")) },
        contentPadding = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = 0.75.unit,
          end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        )
      )
    }

    state.loggingLevel?.let { value ->
      Field(
        widget = {
          Select(
            values = state.availableLoggingLevels.map { SelectItem(it.displayName, it) },
            selectedValue = value,
            onValueChange = remember(model) { model::onLoggingLevelChange }
          )
        },
        label = { DangerousSettingsLabel(text = if (remDevId == null) i18n.tr("Log level:") else i18n.tr("Agent log level:"), modifier = Modifier.testTag("logLevelLabelTestTag")) },
        contentPadding = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = DefaultFieldPaddings.calculateTopPadding(),
          end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        )
      )
    }

    // Unlike the other rows, this one has no null check and is always rendered.
    Field(
      widget = {
        Select(
          values = state.availableHttpLoggingVerbosity.map { SelectItem(it.displayName, it) },
          selectedValue = state.httpLoggingVerbosity,
          onValueChange = remember(model) { model::onHttpLoggingVerbosityChange }
        )
      },
      label = { DangerousSettingsLabel(text = i18n.tr("Verbose HTTP logging:"), modifier = Modifier.testTag("httpLoggingLabelTestTag")) },
      contentPadding = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = DefaultFieldPaddings.calculateTopPadding(),
        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = 1.unit
      )
    )

    state.sshExecutableLocations?.let { executables ->
      val executablesItemsToIndex = executables.map { SshExecutableItem.Entry(it) }.associateBy { "${it.sshExecutable.version} (${it.sshExecutable.name})" }
      // The result keeps insertion order: "Default" first, only when at least one executable
      // exists, then the entries, then "Custom", which is always present. An empty list yields
      // just "Custom".
      val items: Map<String, SshExecutableItem> = (if (executablesItemsToIndex.isNotEmpty()) mapOf("Default" to SshExecutableItem.Default) else mapOf()) +
        executablesItemsToIndex + ("Custom" to SshExecutableItem.Custom)
      var currentSshExecutableText by remember { mutableStateOf(TextFieldValue(state.userSelectedSshExecutable?.location ?: "")) }
      // The initial error is false for blank text. Otherwise the model validates the path; a false
      // return means invalid. This initializer therefore calls the model once on first
      // composition.
      var currentSshExecutableError by remember { mutableStateOf(if (currentSshExecutableText.text.isBlank()) false else !model.onCustomSshExecutablePathChange(currentSshExecutableText.text)) }
      // Tracks whether the latest edit changed the text, as opposed to only moving the cursor.
      var currentSshExecutableDirty by remember { mutableStateOf(false) }
      var selectedItem by remember {
        mutableStateOf<SshExecutableItem>(
          state.userSelectedSshExecutable?.let {
            if (executables.contains(it)) {
              SshExecutableItem.Entry(it)
            } else {
              SshExecutableItem.Custom
            }
          } ?: SshExecutableItem.Default
        )
      }

      Field(
        widget = {
          Column {
            Select(
              values = items.map { (label, item) -> SelectItem(label, item) },
              selectedValue = selectedItem,
              onValueChange = {
                selectedItem = it
                when (it) {
                  is SshExecutableItem.Entry -> model.onExecutableChange(it.sshExecutable)
                  // Default is passed to the model as null.
                  SshExecutableItem.Default -> model.onExecutableChange(null)
                  // Switching to Custom clears the error and dirty flags and re-submits the
                  // current text. The validation result is ignored here, so no error shows until
                  // the next text edit.
                  SshExecutableItem.Custom -> {
                    currentSshExecutableError = false
                    currentSshExecutableDirty = false
                    //we should check if the location is correct
                    model.onCustomSshExecutablePathChange(currentSshExecutableText.text)
                  }
                }
              }
            )

            // The free-text path field appears only while Custom is selected.
            if (selectedItem == SshExecutableItem.Custom) {
              Spacer(modifier = Modifier.height(8.dp))
              TextField(
                value = currentSshExecutableText,
                onValueChange = {
                  currentSshExecutableDirty = it.text != currentSshExecutableText.text
                  currentSshExecutableText = it
                  if (currentSshExecutableDirty) {
                    // Validation runs only on a real text change, and the field's error state is
                    // the negation of the model's result.
                    currentSshExecutableError = !model.onCustomSshExecutablePathChange(it.text)
                  }
                },
                isError = currentSshExecutableError,
                modifier = Modifier.fillMaxWidth(),
              )
              Spacer(modifier = Modifier.height(8.dp))
            }
          }
        },
        label = {
          DangerousSettingsLabel(text = i18n.tr("SSH executable location"))
        },
        contentPadding = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = DefaultFieldPaddings.calculateTopPadding(),
          end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        )
      )
    }
  }
}

/**
 * Renders a label prefixed with a space and indented from the start by the current font size's
 * numeric value in dp; for example, a 13 sp font gives 13.dp.
 */
@Composable
private fun DangerousSettingsLabel(
  text: String,
  modifier: Modifier = Modifier
) {
  Label(" $text", modifier.padding(start = LocalTextStyle.current.fontSize.value.dp))
}

/**
 * These display strings label the log-level options. The when expression covers all six listed
 * levels.
 */
private val Level.displayName
  get() = when (this) {
    Level.OFF -> "Off"
    Level.ERROR -> "Error"
    Level.WARN -> "Warn"
    Level.INFO -> "Info"
    Level.DEBUG -> "Debug"
    Level.TRACE -> "Trace"
  }

/**
 * These display strings label the HTTP logging verbosity options.
 */
private val HttpLoggingVerbosity.displayName
  get() = when (this) {
    HttpLoggingVerbosity.None -> "None"
    HttpLoggingVerbosity.Basic -> "Basic"
    HttpLoggingVerbosity.Headers -> "Headers"
  }
