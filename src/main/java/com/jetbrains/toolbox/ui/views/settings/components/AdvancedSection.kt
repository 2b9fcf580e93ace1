/*
 * Renders the collapsible "Advanced" settings section. Each nullable field of
 * SettingsViewState.Advanced that is non-null produces one row, and that row's edits go to the
 * matching SettingsViewModel.Advanced handler. Text inputs keep their own Compose state, seeded
 * once from the view state, and forward only real text changes. Two inputs hold back their saves:
 * the custom SSH path saves in a coroutine job that the next keystroke cancels, and the port range
 * is checked and saved from a LaunchedEffect that waits a delay after each edit. The private
 * helpers below give port inputs a length limit, indent the dangerous-setting labels and supply
 * display names for the logging enums.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.app.network.InvalidPortRangeException
import com.jetbrains.app.network.PortOutOfRangeException
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.tinylog.Level
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * AdvancedSection is a composable function that displays advanced settings.
 * It can be controlled externally via [expanded] and [onHeaderClick] parameters, or managed internally.
 * When managed internally, expanding the section calls [SettingsViewModel.Advanced.onSectionExpand].
 *
 * @param state The state of the advanced settings.
 * @param model The view model for the advanced settings.
 * @param expanded Optional external expanded state. Set to `null` for internal management.
 * @param onHeaderClick Callback when header is clicked. Only used when [expanded] is not `null`.
 * @param leadingContent Optional composable to display at the start.
 * @param separateDangerousSettings Whether to show a separator before the dangerous settings group.
 * @param boldTitle Whether the section title should be bold.
 */
@Suppress("unused")
@Composable
fun AdvancedSection(
  state: SettingsViewState.Advanced,
  model: SettingsViewModel.Advanced,

  /**
   * Optional external expanded state. When non-null, this is used as the expanded state
   * and [onHeaderClick] is called on a header click.
   * When null, expand/collapse is managed internally.
   */
  expanded: Boolean? = null,

  /**
   * Callback for when the section header is clicked and toggling the section is the responsibility of the caller.
   * This callback is only used if [expanded] is not null.
   */
  onHeaderClick: () -> Unit = {},

  /** Optional composable to display at the start */
  leadingContent: (@Composable () -> Unit)? = null,

  /**
   * Whether to show a separator before the dangerous settings.
   */
  separateDangerousSettings: Boolean = false,

  /**
   * Whether the section title should be bold.
   */
  boldTitle: Boolean = false,

  /**
   * Whether to show a subheader "Installed tools options" before the installed-tools options
   * (show build number, allow patch update).
   */
  groupInstalledToolsOptions: Boolean = false,
) {
  // Read once per composition; every tr call in the section uses this instance.
  val i18n = LocalI18n.current
  // Only checked against null, to pick between the local and the agent log-level label.
  val remoteEnvironmentId = LocalRemoteEnvironmentId.current
  // Saveable state, so the collapsed or expanded state can be restored along with the rest of the
  // saved UI state. The section starts collapsed. This value is consulted only while expanded is
  // null.
  val internalExpanded = rememberSaveable { mutableStateOf(false) }
  // In internal mode a click toggles the state and reports only the collapse-to-expand transition.
  // In external mode the click is just forwarded, and the caller must flip expanded itself or
  // nothing changes.
  val onClick = {
    if (expanded == null) {
      internalExpanded.value = !internalExpanded.value
      // Checked after the toggle, so it sees the new value: false becomes true and triggers
      // onSectionExpand, while true becomes false reports nothing.
      if (internalExpanded.value) {
        model.onSectionExpand(FusEnums.UIGenerator.MOUSE)
      }
    }
    else {
      onHeaderClick()
    }
  }

  // expanded ?: internal means a non-null external value always wins. The internal state keeps its
  // last value but has no effect.
  CollapsibleSection(
    title = { Text(i18n.tr("Advanced"), fontWeight = if (boldTitle) FontWeight.Bold else null) },
    accessibleContent = i18n.tr("Advanced settings"),
    expanded = expanded ?: internalExpanded.value,
    onHeaderClick = onClick,
  ) {
    // Together with the separator further down, this subheader brackets the build-number and patch
    // toggles when grouping is on.
    if (groupInstalledToolsOptions) {
      Field {
        SecondaryText(i18n.tr("Installed tools options"))
      }
    }

    // Placed after the optional subheader and before the installed-tools toggles.
    leadingContent?.invoke()


    // A null state field hides its row entirely. The same pattern applies to every ?.let block
    // below.
    state.showInstalledBuild?.let {
      BooleanPreference(
        text = if (groupInstalledToolsOptions) {
          i18n.tr("Display build numbers")
        }
        else {
          i18n.tr("Display build numbers for installed tools")
        },
        value = it,
        onChange = model::onShowInstalledBuildChange,
      )
    }

    state.allowPatches?.let {
      BooleanPreference(
        text = i18n.tr("Allow updating tools via patches"),
        value = it,
        onChange = model::onAllowPatchesChange,
      )
    }

    if (groupInstalledToolsOptions) {
      // Closes the installed-tools group opened by the subheader.
      ViewSeparator(PaddingValues(vertical = 1.unit))
    }

    state.submitExceptionsAutomatically?.let {
      BooleanPreference(
        text = i18n.tr("Submit exceptions automatically"),
        description = i18n.tr("Exception messages are not submitted"),
        value = it,
        onChange = model::onSubmitExceptionsAutomaticallyChange,
      )
    }

    // Additional HTTP header
    state.additionalHeaderName?.let { initialName ->
      val nameTextField = remember { mutableStateOf(TextFieldValue(initialName)) }
      // Null means the header value has not been loaded yet. The row then shows empty text with
      // isValueLoaded set to false.
      val textFieldValue = remember { mutableStateOf<TextFieldValue?>(null) }
      // The header row computes its start and end paddings with the current layout direction,
      // while the later fields compute them as LayoutDirection.Ltr.
      val layoutDirection = LocalLayoutDirection.current

      // The key field is seeded from initialName by a remember without keys. A later change to
      // state.additionalHeaderName does not reset text the user is editing.
      KeyWithSecretValue(
        label = i18n.tr("Additional HTTP header"),
        description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
        keyLabel = i18n.tr("Name"),
        valueLabel = i18n.tr("Value"),
        key = nameTextField.value,
        value = textFieldValue.value ?: TextFieldValue(""),
        isValueLoaded = textFieldValue.value != null,
        paddingValues = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
          top = 3.5.unit,
          end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
          bottom = 3.5.unit,
        ),
        onKeyInput = { newName ->
          if (newName.text != nameTextField.value.text) {
            // TextFieldValue also changes on cursor or selection moves. Only a text difference
            // reaches the model, but the local value is always stored so the cursor still moves.
            model.onAdditionalHeaderNameChange(newName.text)
          }

          nameTextField.value = newName
        },
        onValueInput = { newValue ->
          if (newValue.text != textFieldValue.value?.text) {
            // While the value is still null, any input differs from it, so even the first empty
            // input is forwarded.
            model.onAdditionalHeaderValueChange(newValue.text)
          }

          textFieldValue.value = newValue
        },
      )

      // Chooses between the masked and the plain display of the stored value.
      val testing = LocalTestingEnvironment.current

      // Keyed on the stored value, so a new value cancels the running effect and starts another.
      // For example, a stored value of "abcd" is displayed as "****", which keeps its length.
      LaunchedEffect(state.additionalHeaderValue) {
        // A stored value is shown masked; in a testing environment it is shown as is.
        val newTextFieldValue = state.additionalHeaderValue?.let { value ->
          TextFieldValue(if (testing) value else "*".repeat(value.length))
        }
        // Writing null here returns the row to its not-loaded state.
        textFieldValue.value = newTextFieldValue
        // Called only after the masked value is set, and given the same holder, the testing flag
        // and the model.
        additionalHeaderLoader(state, textFieldValue, testing, model)
      }
    }

    // Dangerous settings
    if (separateDangerousSettings) {
      // An optional visual break before the group of settings flagged as dangerous.
      ViewSeparator(PaddingValues(vertical = 1.unit))
    }

    // The warning banner is shown whenever the section is, even if every nullable dangerous row
    // below is hidden.
    Field {
      // The yellow content color covers both the text and the inline icon. The
      // [icon]warning[/icon] tag is resolved through the "warning" key of inlineIcons.
      WithContentColor(CrystalPalette.Statuses.yellowText) {
        TaggedText(
          text = i18n.tr("[icon]warning[/icon] Do not change these settings unless you are advised to"),
          inlineIcons = mapOf("warning" to { Icon(GenericImageKeys.Warning, contentDescription = null) }),
        )
      }
    }

    // The options come from GraphicsApi.AVAILABLE rather than from the state, and each is labelled
    // with its enum name. The test tags identify the dropdown, its list and its label.
    state.graphicsApi?.let { api ->
      Field(
        paddings = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = 0.75.unit,
          end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        ),
        input = {
          Select(
            items = GraphicsApi.AVAILABLE.map { SelectItem(value = it, text = it.name) },
            selectedValue = api,
            modifier = Modifier.testTag("rendererDropdownTextTag"),
            dropdownModifier = Modifier.testTag("rendererTestTag"),
            onSelectedChange = { model.onGraphicsApiChange(it) },
          )
        },
        label = {
          DangerousSettingsLabel(
            text = i18n.tr("Renderer:"),
            modifier = Modifier.testTag("rendererLabelTestTag"),
          )
        }
      )
    }

    // The options come from state.availableLoggingLevels and are labelled with the
    // Level.displayName extension defined at the end of the file.
    state.loggingLevel?.let {
      Field(
        paddings = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = DefaultFieldPaddings.calculateTopPadding(),
          end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        ),
        input = {
          Select(
            items = state.availableLoggingLevels.map { SelectItem(value = it, text = it.displayName) },
            selectedValue = it,
            onSelectedChange = { logLevel -> model.onLoggingLevelChange(logLevel) },
          )
        },
        label = {
          DangerousSettingsLabel(
            text = when (remoteEnvironmentId) {
              // No remote environment means the local log level is being edited. Any remote id
              // switches to the agent wording.
              null -> i18n.tr("Log level:")
              else -> i18n.tr("Agent log level:")
            },
            modifier = Modifier.testTag("logLevelLabelTestTag"),
          )
        }
      )
    }

    // Unlike the neighbouring rows, HTTP verbosity has no null guard, so this row is shown in
    // every expanded section.
    Field(
      paddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = DefaultFieldPaddings.calculateTopPadding(),
        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = 1.unit,
      ),
      input = {
        Select(
          items = state.availableHttpLoggingVerbosity.map { SelectItem(value = it, text = it.displayName) },
          selectedValue = state.httpLoggingVerbosity,
          onSelectedChange = model::onHttpLoggingVerbosityChange,
        )
      },
      label = {
        DangerousSettingsLabel(
          text = i18n.tr("Verbose HTTP logging:"),
          modifier = Modifier.testTag("httpLoggingLabelTestTag"),
        )
      }
    )

    // Detected SSH executables plus a user-chosen path. A null list hides the whole row.
    state.sshExecutableLocations?.let { sshExecutableLocations ->
      val sshExecutableItems = sshExecutableLocations.map {
        // Each detected location is wrapped so it can sit in the same dropdown as Default and
        // Custom.
        SshExecutableItem.Entry(sshExecutable = it)
      }

      // Keys read as "version (name)". Two executables that share a version and a name produce one
      // key, and associateBy keeps the last of them.
      val sshVersionsToSshExecutableItem =
        sshExecutableItems.associateBy { "${it.sshExecutable.version} (${it.sshExecutable.name})" }

      // buildMap keeps insertion order, so the dropdown lists Default first (only when at least
      // one executable was detected), then the detected entries, then Custom last. The keys
      // "Default" and "Custom" are shown untranslated.
      val allItems = buildMap<String, SshExecutableItem> {
        if (sshVersionsToSshExecutableItem.isNotEmpty()) {
          put(key = "Default", value = SshExecutableItem.Default)
        }
        putAll(sshVersionsToSshExecutableItem)
        put(key = "Custom", value = SshExecutableItem.Custom)
      }

      val userSelectedSshExecutable = state.userSelectedSshExecutable
      // Seeded once from the user's selection, or empty when there is none. It is not reset when
      // the state changes later.
      val sshPathValue = remember { mutableStateOf(TextFieldValue(userSelectedSshExecutable?.location ?: "")) }
      // Computed once. A blank path is never an error, and a non-blank path is checked by calling
      // the same model method that saves edits, where a false result marks an error.
      val sshPathError = remember { mutableStateOf(sshPathValue.value.text.isNotBlank() && !model.onCustomSshExecutablePathChange(sshPathValue.value.text)) }
      val sshPathSaving = remember { mutableStateOf(false) }

      // A saved selection found among the detected locations maps to its Entry. A saved selection
      // missing from the list maps to Custom, and no selection maps to Default. Membership uses
      // the equality of the location type.
      val initialSelectedSshExecutableItem =
        remember {
          if (userSelectedSshExecutable != null) {
            if (sshExecutableLocations.contains(userSelectedSshExecutable))
              SshExecutableItem.Entry(userSelectedSshExecutable)
            else
              SshExecutableItem.Custom
          }
          else {
            SshExecutableItem.Default
          }
        }

      // Local selection, so picking Custom changes the UI without a model call.
      val selectedSshExecutableItem = remember { mutableStateOf(initialSelectedSshExecutableItem) }

      Field(paddings = PaddingValues(
              start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
              top = DefaultFieldPaddings.calculateTopPadding(),
              end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
              bottom = 1.unit,
            ),
            input = {
              Column {
                // Each item's value is the SshExecutableItem and its text is the map key. Default
                // sends null to the model and Entry sends its executable. Custom sends nothing
                // until a path is typed.
                Select(items = allItems.map { SelectItem(value = it.value, text = it.key) },
                       selectedValue = selectedSshExecutableItem.value,
                       onSelectedChange = { newValue ->
                         selectedSshExecutableItem.value = newValue

                         when (newValue) {
                           is SshExecutableItem.Default -> model.onSshExecutableChange(null)
                           is SshExecutableItem.Entry -> model.onSshExecutableChange(newValue.sshExecutable)
                           else -> {
                           }
                         }
                       })

                // State remembered inside this branch is discarded when Custom is deselected. The
                // scope returned by rememberCoroutineScope is then cancelled, and any pending save
                // is cancelled with it.
                if (selectedSshExecutableItem.value is SshExecutableItem.Custom) {
                  val endEditJob = remember { mutableStateOf<Job?>(null) }
                  val coroutineScope = rememberCoroutineScope()

                  // With a zero input delay, every change reaches onChange at once. The
                  // cancel-and-relaunch in onChange is the only throttling.
                  Input(value = sshPathValue.value,
                        onInputEventDelay = 0L,
                        onChange = { newValue ->
                          // Each change cancels the pending save and starts a new one.
                          endEditJob.value?.cancel()
                          sshPathSaving.value = true
                          sshPathError.value = false

                          endEditJob.value = coroutineScope.launch {
                            // The text is written inside the job. A job cancelled before it runs
                            // never shows its value, and the latest change's job writes the final
                            // text.
                            sshPathValue.value = newValue
                            // A blank path is accepted without an error. Any other path is saved,
                            // and a false return from the model flags it.
                            sshPathError.value = newValue.text.isNotBlank() && !model.onCustomSshExecutablePathChange(newValue.text)
                            // Reset only by a job that completes. A cancelled job leaves the flag
                            // true until the next job finishes.
                            sshPathSaving.value = false
                          }
                        },
                        isError = sshPathError.value) {
                    // A loader appears after the input while a save job is pending.
                    if (sshPathSaving.value) Loader()
                  }
                }
              }
            },
            label = {
              DangerousSettingsLabel(text = i18n.tr("SSH executable location:"))
            })
    }

    state.sshDynamicForwardingPortRange?.let { portRange ->
      val startTextFieldValue =
        remember { mutableStateOf(TextFieldValue(portRange.start.toString())) }
      // Both port fields are seeded once from the initial range and keep the user's text
      // afterwards.
      val endTextFieldValue =
        remember { mutableStateOf(TextFieldValue(portRange.end.toString())) }
      // Holds a translated error message, or null when the last check passed.
      val sshDynamicPortForwardingError =
        remember { mutableStateOf<String?>(null) }

      // Stays false until the user edits either port, so the first effect run checks and saves the
      // initial range without waiting.
      val usePortRangeChanges = remember { mutableStateOf(false) }

      // Parses and saves the port range; returns an error message, or null on success.
      fun validateAndSave(i18n: I18n): String? = try {
        // toInt throws NumberFormatException for empty or non-numeric text such as "" or "80a".
        val start = startTextFieldValue.value.text.toInt()
        val end = endTextFieldValue.value.text.toInt()
        // Range exceptions from building the PortRange or from the model call become the messages
        // below. Any other exception propagates.
        model.onSshDynamicPortForwardingRangeChange(PortRange(start, end))
        null
      }
      catch (e: NumberFormatException) {
        i18n.tr("Argument should be a number")
      }
      catch (e: InvalidPortRangeException) {
        i18n.tr("The lower bound of the port range should be less than the upper one")
      }
      catch (e: PortOutOfRangeException) {
        i18n.tr("The port range should be within the range [1, 65535]")
      }

      // The debounce delay for port edits comes from this composition local.
      val onInputEventDelay = LocalOnInputEventDelay.current
      val testingEnvironment = LocalTestingEnvironment.current
      Field(paddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = DefaultFieldPaddings.calculateTopPadding(),
        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = 1.unit,
      )) {
        // The label, the two port inputs and the help sit in one row, with any error message shown
        // below it.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          SpacedRow(gap = 1.unit) {
            DangerousSettingsLabel(
              text = i18n.tr("SSH SOCKS proxy port range:"),
              modifier = Modifier.alignByBaseline()
            )

            // onTextChange marks a user edit only when the text itself changed. onValueChange
            // stores every value, cursor position included.
            PortInput(
              value = startTextFieldValue.value,
              isError = sshDynamicPortForwardingError.value != null,
              onTextChange = { usePortRangeChanges.value = true },
              onValueChange = { startTextFieldValue.value = it },
              modifier = Modifier.alignByBaseline().testTag("portRangeStartTestTag")
            )

            Text(text = "-", modifier = Modifier.alignByBaseline())

            PortInput(
              value = endTextFieldValue.value,
              isError = sshDynamicPortForwardingError.value != null,
              onTextChange = { usePortRangeChanges.value = true },
              onValueChange = { endTextFieldValue.value = it },
              modifier = Modifier.alignByBaseline()
            )

            ContextHelp(contentDescription = "More on the SSH SOCKS proxy port range") {
              Text(text = i18n.tr("The range of local ports that will be used by Toolbox App to allocate a SOCKS proxy required for the SSH dynamic port forwarding. Each connection requires one port."))
            }
          }

          // Shows the current error message with a vertical expand animation and hides it with a
          // vertical shrink.
          FadeInOut(
            sshDynamicPortForwardingError.value,
            enterTransition = fastVerticalExpandTransition,
            exitTransition = fastVerticalShrinkTransition
          ) { error ->
            Text(error)
          }
        }
      }

      // Any change to either text, or to the edit flag, restarts this effect and cancels a pending
      // delay. Typing "8080" restarts it four times, and only the last run outlives the delay to
      // check and save.
      LaunchedEffect(startTextFieldValue.value.text, endTextFieldValue.value.text, usePortRangeChanges.value) {
        // The suspend lambda is invoked immediately inside the effect's coroutine, so its delay is
        // cancelled along with the effect.
        suspend {
          if (usePortRangeChanges.value) {
            // Testing environments skip the wait so checks run straight away.
            if (!testingEnvironment) {
              delay(onInputEventDelay)
            }
          }
          // A null result on success clears any earlier error message.
          sshDynamicPortForwardingError.value = validateAndSave(i18n)
        }()
      }
    }

    // A locked value disables the toggle and adds a lock icon with a help popup. Unlocked, the
    // icon is null and listOfNotNull drops it.
    state.daemonHealthReporting?.let { healthReporting ->
      BooleanPreference(
        value = healthReporting.value,
        enabled = healthReporting.isLocked.not(),
        label = {
          val icon = if (healthReporting.isLocked) {
            ContextHelpIcon(
              icon = GenericImageKeys.Lock,
              contentDescription = i18n.tr("More on the restricted status")
            ) {
              Text(i18n.tr("This setting is controlled externally"))
            }
          }
          else {
            null
          }
          TextWithContextHelp(text = i18n.tr("Send daemon connection statistics"), icons = listOfNotNull(icon), modifier = it)
        },
        description = { Text(i18n.tr("Send hourly daemon connection lifecycle data to JetBrains")) },
        onChange = model::onDaemonHealthReportingChange,
      )
    }

    // Daemon SSH client
    state.daemonSshClient?.let {
      // Toggles whether remote SSH connections go through the daemon's SSH API, and forwards each
      // change to the model.
      BooleanPreference(
        text = i18n.tr("Enable jetbrainsd SSH client"),
        description = i18n.tr("Uses the daemon SSH API to connect to remote environments via SSH. \nThis option will become a default one in the following release and will be removed from the UI."),
        value = it,
        onChange = model::onUseDaemonSshClientChange,
      )
    }
  }
}

/**
 * A narrow, centred input for a single port. An edit longer than five characters is dropped and
 * never forwarded, so the field keeps its previous value.
 */
@Composable
private fun PortInput(
  value: TextFieldValue,
  isError: Boolean,
  onTextChange: () -> Unit,
  onValueChange: (TextFieldValue) -> Unit,
  modifier: Modifier = Modifier,
) {
  Input(
    value = value,
    modifier = modifier.width(6.unit),
    onValueChange = {
      // Limit input length to 5 characters (e.g., "12345" for port 12345).
      // Port range is validated separately to ensure it's within the allowed range.
      if (it.text.length <= 5) {
        // A cursor-only change skips onTextChange but is still stored through onValueChange.
        if (it.text != value.text) {
          onTextChange()
        }
        onValueChange(it)
      }
    },
    isError = isError,
    textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
  )
}

/**
 * The start padding reuses the numeric font size as dp, so a 13 sp style indents by 13 dp,
 * followed by a space character.
 */
@Composable
private fun withDangerousSettingLayout(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // Indents the content by the current font size, preceded by a space
  val fontSize = LocalTextStyle.current.fontSize
  Row(
    modifier = modifier.padding(start = fontSize.value.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    Text(text = " ")
    content()
  }
}

/**
 * Every dangerous-setting label goes through here, so they share the same indentation.
 */
@Composable
private fun DangerousSettingsLabel(text: String, modifier: Modifier = Modifier) {
  withDangerousSettingLayout(modifier) {
    Label(text = text)
  }
}

/**
 * The when has no else branch, so the compiler requires every Level constant to be listed. The
 * names are shown untranslated.
 */
private val Level.displayName: String
  get() = when (this) {
    Level.OFF -> "Off"
    Level.ERROR -> "Error"
    Level.WARN -> "Warn"
    Level.INFO -> "Info"
    Level.DEBUG -> "Debug"
    Level.TRACE -> "Trace"
  }

/**
 * The when is exhaustive without an else, so a new verbosity value has to be added here before the
 * code compiles.
 */
private val HttpLoggingVerbosity.displayName: String
  get() = when (this) {
    HttpLoggingVerbosity.None -> "None"
    HttpLoggingVerbosity.Basic -> "Basic"
    HttpLoggingVerbosity.Headers -> "Headers"
    HttpLoggingVerbosity.Body -> "Body"
  }
