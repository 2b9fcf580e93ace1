/*
 * Builds the advanced settings list as a column of rows, each row driven by a property of
 * SettingsViewState.Advanced. Most rows appear only when their state property is non-null. Every
 * edit is passed to a callback on SettingsViewModel.Advanced. Text inputs (the header name and
 * value, the custom SSH path and the port range) keep their in-progress values in remembered local
 * state, which the model then validates or stores. Two effects either resync a field from state or
 * debounce and validate typed input. The two flags only decide where headings and separators
 * appear.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.tinylog.Level

// Advanced settings body: installed tools options, additional HTTP header, dangerous settings
// (graphics API, logging, developer mode, SSH and dynamic port forwarding) and daemon toggles.
@Composable
private fun AdvancedSection(
    state: SettingsViewState.Advanced,
    i18n: I18n,
    model: SettingsViewModel.Advanced,
    remDevId: DevEnvironmentId? = null,
    separateDangerousSettings: Boolean = true,
    groupInstalledToolsOptions: Boolean = true,
    leadingContent: (@Composable () -> Unit)? = null,
) {
    // With grouping on, this heading covers the build-number and patch toggles, and the label at
    // the next row is shortened to match.
    if (groupInstalledToolsOptions) {
        Field {
            Text(
                i18n.tr("Installed Tools Options"),
                style = SettingsField.FieldTitle,
                modifier = Modifier.testTag("installedToolsOptions")
            )
        }
    }
    // Caller content is placed after the optional heading and before every preference row, so
    // extra rows can be injected at the top of the installed-tools group.
    leadingContent?.invoke()

    // Null hides the row entirely, and the non-null Boolean becomes the checked value.
    state.showInstalledBuild?.let {
        // Without the group heading the label names installed tools itself, so the row still reads
        // on its own.
        BooleanPreference(
            if (groupInstalledToolsOptions) {
                i18n.tr("Display build numbers")
            } else {
                i18n.tr("Display build numbers for installed tools")
            },
            checked = it,
            onOptionChange = remember(model) { model::showInstalledBuildToggle }
        )
    }

    state.allowPatches?.let {
        // remember(model) keeps the same callback object across recompositions until a different
        // model instance is passed.
        BooleanPreference(
            i18n.tr("Allow updating tools via patches"),
            checked = it,
            onOptionChange = remember(model) { model::allowPatchesToggle }
        )
    }

    // This separator only closes the installed-tools group, so it is drawn only when the group
    // heading was drawn.
    if (groupInstalledToolsOptions) {
        ViewSeparator(padding = PaddingValues(vertical = 1.unit))
    }

    // Arguments are positional: label, description, then checked. The description text is fixed
    // and does not depend on the checked value.
    state.submitExceptionsAutomatically?.let {
        BooleanPreference(
            i18n.tr("Submit exceptions automatically"),
            i18n.tr("Exception messages are not submitted"),
            it,
            onOptionChange = remember(model) { model::submitExceptionsToggle }
        )
    }

    // The name is seeded once from state. remember has no key, so a later change to
    // state.additionalHeaderName does not replace what the user has typed while this block stays
    // composed.
    state.additionalHeaderName?.let { additionalHeaderName ->
        var name by remember { mutableStateOf(TextFieldValue(additionalHeaderName)) }
        // Null means no value is stored, and an empty TextFieldValue means a value is stored but
        // hidden. Only the effect below and user typing set it.
        var value: TextFieldValue? by remember { mutableStateOf(null) }
        // The actual layout direction is read so start and end paddings mirror in right-to-left
        // layouts, unlike the later fields, which pass a fixed Ltr.
        val layoutDirection = LocalLayoutDirection.current
        // A null value is shown as an empty field, and isValueSet lets the component tell a
        // stored-but-hidden secret apart from no secret at all.
        KeyWithSecretValue(
            label = i18n.tr("Additional HTTP header"),
            description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
            nameTitle = i18n.tr("Name"),
            valueTitle = i18n.tr("Value"),
            key = name,
            value = value ?: TextFieldValue(""),
            isValueSet = value != null,
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 3.5.unit,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = 3.5.unit
            ),
            onKeyChanged = remember(model) {
                {
                    // Local state is updated first so the field echoes the keystroke. The raw text
                    // then goes to the model without any validation here.
                    name = it
                    model.onAdditionalHeaderNameChange(it.text)
                }
            },
            onValueChanged = remember(model) {
                {
                    // Every keystroke of the secret is sent to the model unfiltered. Setting value
                    // to non-null also makes isValueSet true.
                    value = it
                    model.onAdditionalHeaderValueChange(it.text)
                }
            }
        )
        // Read once per composition and captured as a key of the effect lambda, so a change of
        // testing environment rebuilds that lambda.
        val testing = LocalTestingEnvironment.current
        // Whenever state.additionalHeaderValue changes, the local value becomes an empty
        // TextFieldValue when a value is stored, or null when none is, so isValueSet follows the
        // stored state. The stored secret is never
        // copied into the field. When the stored value is null, an empty value is also sent to the
        // model, except under test.
        LaunchedEffect(state.additionalHeaderValue, remember<suspend CoroutineScope.() -> Unit>(state, testing, model) {
            {
                if (state.additionalHeaderValue != null) {
                    // Any text the user typed is replaced with an empty field whenever the effect
                    // reruns for a non-null stored value.
                    value = TextFieldValue("")
                } else {
                    value = null
                    if (!testing)
                        model.onAdditionalHeaderValueChange("")
                }
            }
        }
        )
    }

    // This separator splits off the dangerous group only when the caller asks for it. The heading
    // below is drawn either way.
    if (separateDangerousSettings) {
        ViewSeparator(padding = PaddingValues(vertical = 1.unit))
    }

    // The heading and the developer mode switch are unconditional, so this group is never empty
    // even when every other row is hidden.
    Field {
        Text(
            i18n.tr("Dangerous Settings"),
            style = SettingsField.FieldTitle
        )
    }

    // The padding uses a fixed Ltr direction, so start and end do not swap in right-to-left
    // layouts. The top is tighter (0.75 unit) than the bottom (1 unit).
    state.graphicsApi?.let {
        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 0.75.unit,
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit
            ),
            guideline = {
                val values = remember {
                    // Each enum constant is paired with its name as its display label. The array
                    // is built once, since remember has no keys and the enum constants never
                    // change.
                    GraphicsApi.values().map { value -> value.name to value }.toTypedArray()
                }

                BasicComboBoxPreference(
                    it,
                    values = values,
                    onItemSelected = model::onGraphicsApiChanged,
                    modifier = Modifier.testTag("graphics.api").padding(
                        start = 10.unit
                    )
                )
            }
        ) {
            Text(i18n.tr("Graphics API"))
        }
    }

    // The choices are every tinylog Level in declaration order. The list is rebuilt on each
    // recomposition, and a selection goes straight to the model with no local state.
    state.loggingLevel?.let {
        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                DefaultFieldPaddings.calculateTopPadding(),
                DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                1.unit
            ),
            guideline = {
                LoggingLevelPreference(
                    values = Level.values().toList(),
                    selectedValue = it,
                    onSelectedItemChange = { level -> model.onLoggingLevelChanged(level) },
                    modifier = Modifier
                        .padding(start = 10.unit)
                        .testTag("logging.level"),
                )
            }
        ) {
            Text(i18n.tr("Logging Level"))
            // the remote environment whose logging level is shown
            remDevId?.let { Text(it.toString(), style = SettingsField.FieldDescription) }
        }
    }
    // The switch has no local state: checked always mirrors state.developerModeEnabled, so the
    // toggle only appears flipped after the model updates that state.
    Field(
        padding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            DefaultFieldPaddings.calculateTopPadding(),
            DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            1.unit
        ),
        guideline = {
            Switch(
                checked = state.developerModeEnabled,
                onCheckedChange = model::onDeveloperModeChange,
                modifier = Modifier.testTag("developer.mode")
            )
        }
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Text(i18n.tr("Enable Developer Mode"))
            Text(
                i18n.tr("Enable developer mode to enable testing of experimental features."),
                style = SettingsField.FieldDescription
            )
        }
    }
    // Detected executables are keyed by a "version (name)" label. With associateBy, two
    // executables that yield the same label collapse into one entry, the last one winning.
    state.sshExecutableLocations?.let { availableSshExecutables ->
        val entries = availableSshExecutables.map { SshExecutableItem.Entry(it) }
            .associateBy { "${it.sshExecutable.version} (${it.sshExecutable.name})" }
        // Item order: "Default" first, present only when at least one executable was detected,
        // then the detected entries, then "Custom", which is always last. For example, one
        // executable with version 9.6 and name ssh gives the labels Default, "9.6 (ssh)", Custom.
        val items = (if (entries.isNotEmpty()) mapOf("Default" to SshExecutableItem.Default) else emptyMap()) +
                entries +
                ("Custom" to SshExecutableItem.Custom)

        // The path text is seeded once from the stored selection's location, or empty when none is
        // stored. Later state changes do not reseed it.
        val textFieldValue = remember {
            mutableStateOf(TextFieldValue(state.userSelectedSshExecutable?.location.orEmpty()))
        }

        // A blank path never starts as an error. Otherwise the model validates the path once, on
        // first composition, which also passes the path to the model. A false result marks the
        // field as an error.
        val isError = remember {
            mutableStateOf(
                if (textFieldValue.value.text.isBlank()) false
                else !model.onCustomSshExecutablePathChange(textFieldValue.value.text)
            )
        }

        // This turns true on the first keystroke in the path field and moves the severity from
        // INFO to OK while there is no error.
        val isDirty = remember { mutableStateOf(false) }

        // Initial choice: a stored executable that is not among the detected ones is treated as
        // Custom, a detected one selects its Entry, and no stored executable selects Default.
        val selectedItem = remember {
            mutableStateOf<SshExecutableItem>(
                state.userSelectedSshExecutable?.let { selectedExecutable ->
                    if (availableSshExecutables.contains(selectedExecutable).not()) {
                        SshExecutableItem.Custom
                    } else {
                        SshExecutableItem.Entry(selectedExecutable)
                    }
                } ?: SshExecutableItem.Default
            )
        }

        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                DefaultFieldPaddings.calculateTopPadding(),
                DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                1.unit
            ),
            guideline = {
                Column(
                    horizontalAlignment = Alignment.Start,
                ) {
                    ComboBoxPreference(
                        modifier = Modifier
                            .testTag("jsch.or.openssh"),
                        items = items,
                        value = selectedItem.value,
                        onItemSelected = { option ->
                            when (option) {
                                // Choosing Custom only changes the selection. The path text and
                                // the model are untouched until the user types.
                                SshExecutableItem.Custom -> {
                                    selectedItem.value = option
                                }

                                else -> {
                                    // Any non-custom choice clears the path and sends the empty
                                    // path to the model before the selection switches, so no stale
                                    // custom path stays stored.
                                    textFieldValue.value = TextFieldValue()
                                    model.onCustomSshExecutablePathChange(textFieldValue.value.text)
                                    selectedItem.value = option
                                }
                            }
                        }
                    )
                    // The path field is composed only while Custom is selected, and it animates in
                    // and out on switching.
                    AnimatedVisibility(selectedItem.value == SshExecutableItem.Custom) {
                        // Each keystroke stores the text, validates it through the model, marks
                        // the field dirty and sets the error flag to the inverse of the validation
                        // result.
                        FieldWithAutoFocus(
                            contentTag = "ssh.executable.path.input.field",
                            modifier = Modifier.padding(start = 8.unit),
                            enabled = true,
                            value = textFieldValue.value,
                            onValueChange = {
                                textFieldValue.value = it
                                val validationResult =
                                    model.onCustomSshExecutablePathChange(textFieldValue.value.text)
                                isDirty.value = true
                                isError.value = validationResult.not()
                            },
                            inputSeverity = if (isError.value) {
                                // Precedence: an error wins over dirty, and an untouched field
                                // shows INFO.
                                InputSeverity.ERROR
                            } else if (isDirty.value) {
                                InputSeverity.OK
                            } else {
                                InputSeverity.INFO
                            },
                            required = true
                        )
                    }
                }
            }
        ) {
            Text(i18n.tr("VCS IDEs SSH Client"))
        }
    }

    // Both fields are seeded once from the range's start and end. remember has no key, so a new
    // range in state does not reseed them.
    state.sshDynamicForwardingPortRange?.let { portRange ->
        var startTextFieldValue by remember {
            mutableStateOf(TextFieldValue(portRange.start.toString()))
        }
        var endTextFieldValue by remember {
            mutableStateOf(TextFieldValue(portRange.end.toString()))
        }

        // Null means the last validated range was accepted. Only the end field displays this text,
        // while both fields switch to ERROR severity.
        var sshDynamicPortForwardingError: String? by remember { mutableStateOf(null) }
        // Set on the first edit of either field. Until then the effect below does nothing, so the
        // seeded range is never sent back to the model.
        var dirty by remember { mutableStateOf(false) }
        // This is the debounce interval used by the effect below. It is skipped under test.
        val inputEventDelay = LocalOnInputEventDelay.current
        val testing = LocalTestingEnvironment.current

        Field(
            padding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                DefaultFieldPaddings.calculateTopPadding(),
                DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                1.unit
            )
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(i18n.tr("Default port range in headless mode"))
                Text(
                    i18n.tr(
                        "Default port range for dynamic port forwarding with local and global tunnels"
                    ),
                    style = SettingsField.FieldDescription
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(start = 10.unit)
                ) {
                    // Non-digits are stripped, so "80a8" becomes "808". A minus sign is dropped
                    // too, so negative ports cannot be typed.
                    FieldWithAutoFocus(
                        modifier = Modifier.width(InitialSettingsView.maxFieldWidth / 2 - 20.unit),
                        contentTag = "startPortRange",
                        enabled = true,
                        value = startTextFieldValue,
                        onValueChange = {
                            startTextFieldValue = it.copy(
                                text = it.text.filter { c -> c.isDigit() })
                            dirty = true
                        },
                        inputSeverity = if (sshDynamicPortForwardingError != null) {
                            InputSeverity.ERROR
                        } else {
                            if (dirty) {
                                InputSeverity.OK
                            } else {
                                InputSeverity.INFO
                            }
                        }
                    )
                    // A plain text separator sits between the start and end inputs.
                    Text("..", modifier = Modifier.padding(horizontal = 4.unit))
                    // The end field filters input the same way. It is the only field given
                    // errorText, so the message appears once beneath the pair.
                    FieldWithAutoFocus(
                        modifier = Modifier.width(InitialSettingsView.maxFieldWidth / 2 - 20.unit),
                        contentTag = "endPortRange",
                        enabled = true,
                        value = endTextFieldValue,
                        onValueChange = {
                            endTextFieldValue = it.copy(text = it.text.filter { c -> c.isDigit() })
                            dirty = true
                        },
                        errorText = sshDynamicPortForwardingError,
                        inputSeverity = if (sshDynamicPortForwardingError != null) {
                            InputSeverity.ERROR
                        } else {
                            if (dirty) {
                                InputSeverity.OK
                            } else {
                                InputSeverity.INFO
                            }
                        }
                    )
                }

            }
        }
        // Every change of either text or of dirty cancels the running coroutine and starts a new
        // one. The delay therefore acts as a debounce, and validation runs only after input has
        // paused for inputEventDelay.
        LaunchedEffect(
            startTextFieldValue.text,
            endTextFieldValue.text,
            dirty,
            remember<suspend CoroutineScope.() -> Unit>(testing, inputEventDelay, model, i18n) {
                {
                    if (dirty) {
                        if (!testing) delay(inputEventDelay)
                        // toIntOrNull yields null for empty text or values too large for Int, such
                        // as "99999999999", which leads to the error branch.
                        val start = startTextFieldValue.text.toIntOrNull()
                        val end = endTextFieldValue.text.toIntOrNull()
                        // start must be strictly below end. For example, 8000 and 8100 send
                        // 8000..<8100 (8000 through 8099) to the model, while 8100 and 8000, or
                        // equal values, produce the error. No upper port bound is checked here.
                        sshDynamicPortForwardingError = if (start != null && end != null && start < end) {
                            model.onSshDynamicPortForwardingChange(start..<end)
                            null
                        } else {
                            i18n.tr("Invalid port range")
                        }
                    }
                }
            }
        )
    }

    // value is cast to Boolean, so it must hold one, or the cast throws. A locked setting renders
    // the switch disabled, but it is still shown.
    state.daemonHealthReporting?.let { daemonHealthReporting ->
        BooleanPreference(
            checked = daemonHealthReporting.value as Boolean,
            enabled = daemonHealthReporting.isLocked.not(),
            onOptionChange = remember(model) { model::daemonHealthToggle },
            label = { labelModifier ->
                Text(i18n.tr("Enable health reporting"), modifier = labelModifier)
            },
            description = {
                Text(i18n.tr("Disabling health reporting will prevent information about " +
                        "Toolbox App usage and your activity from being sent to JetBrains."))
            }
        )
    }

    // Arguments are positional: label, description, then checked. The toggle goes straight to the
    // model through a remembered bound reference.
    state.daemonSshClient?.let { daemonSshClient ->
        BooleanPreference(
            i18n.tr("Enable jetbrainsd SSH client"),
            i18n.tr("Uses the daemon SSH API to connect to remote environments via SSH. \nThis option will become a default one in the following release and will be removed from the UI."),
            daemonSshClient,
            onOptionChange = remember(model) { model::daemonSshClientToggle }
        )
    }
}
