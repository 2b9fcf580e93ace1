/*
 * Builds the advanced part of the settings screen as one collapsible section. Each row is drawn
 * from a SettingsViewState.Advanced snapshot, and every user edit goes back through a
 * SettingsViewModel.Advanced callback. Most rows appear only when their state value is non-null;
 * the warning label and the HTTP logging selector are always drawn. Text-entry rows keep their own
 * remembered Compose state for what the user typed and call the model only when the text really
 * changes, while LaunchedEffect blocks either pull model values in or run validation. Rows below
 * the warning use DangerousSettingsLabel for their labels, and enum selectors take their labels
 * from the getDisplayName overloads.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.app.network.InvalidPortRangeException
import com.jetbrains.app.network.PortOutOfRangeException
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.fastVerticalExpandTransition as FastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition as FastVerticalShrinkTransition
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.tinylog.Level

@Composable
fun AdvancedSection(state: SettingsViewState.Advanced, model: SettingsViewModel.Advanced) {
    // Every user-visible string in the section goes through i18n.tr, apart from the select labels
    // produced by getDisplayName and the SSH "Default"/"Custom" entries.
    val i18n = LocalI18n.current
    // Used only to choose between the plain and the agent wording of the log level label.
    val remDevId = LocalRemoteEnvironmentId.current
    // The section gets a title, a description and an onExpand callback, and only the callback
    // reaches the model.
    CollapsibleSection({ Text(i18n.tr("Advanced")) }, i18n.tr("Advanced settings"), onExpand = model::onSectionExpand) {
        // Scoping to state lets the body read fields such as allowPatches and graphicsApi without
        // qualification.
        with(state) {
            // A null value hides the row, so the model controls which toggles exist.
            showInstalledBuild?.let { bool ->
                BooleanPreference(
                    label = i18n.tr("Display build numbers for installed tools"),
                    checked = bool,
                    onCheck = model::onShowInstalledBuildChange
                )
            }
            allowPatches?.let { bool ->
                BooleanPreference(
                    label = i18n.tr("Allow updating tools via patches"),
                    checked = bool,
                    onCheck = model::onAllowPatchesChange
                )
            }
            submitExceptionsAutomatically?.let { bool ->
                BooleanPreference(
                    label = i18n.tr("Submit exceptions automatically"),
                    contextHelp = i18n.tr("Exception messages are not submitted"),
                    checked = bool,
                    onCheck = model::onSubmitExceptionsAutomaticallyChange
                )
            }

            // The header name is seeded from state once; remember has no key, so a later change of
            // additionalHeaderName does not replace what the user sees.
            additionalHeaderName?.let { additionalHeaderName ->
                var name by remember { mutableStateOf(TextFieldValue(additionalHeaderName)) }
                // A null value means no secret is known yet: the field shows empty text and
                // isSecretValuePresent is false, which differs from a present but empty value.
                var value by remember { mutableStateOf<TextFieldValue?>(null) }
                val layoutDirection = LocalLayoutDirection.current

                KeyWithSecretValue(
                    title = i18n.tr("Additional HTTP header"),
                    contextHelp = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
                    keyLabel = i18n.tr("Name"),
                    valueLabel = i18n.tr("Value"),
                    keyValue = name,
                    secretValue = value ?: TextFieldValue(""),
                    isSecretValuePresent = value != null,
                    contentPadding = PaddingValues(
                        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                        top = 3.5.unit,
                        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                        bottom = 3.5.unit
                    ),
                    onKeyChange = { newKey ->
                        if (newKey.text != name.text) {
                            // Only text is compared, so cursor or selection moves that produce a
                            // new TextFieldValue with the same text do not reach the model.
                            model.onAdditionalHeaderNameChange(newKey.text)
                        }
                        name = newKey
                    },
                    onSecretValueChange = { newValue ->
                        if (newValue.text != value?.text) {
                            model.onAdditionalHeaderValueChange(newValue.text)
                        }
                        value = newValue
                    }
                )

                val isTestingEnvironment = LocalTestingEnvironment.current
                // Reruns whenever the model's header value changes and overwrites the local field
                // with it. In a testing environment a null model value still sets an empty field,
                // which makes isSecretValuePresent true.
                LaunchedEffect(additionalHeaderValue) {
                    if (additionalHeaderValue != null || isTestingEnvironment) {
                        value = TextFieldValue(additionalHeaderValue ?: "")
                    }
                }
            }

            // A label-only field with no control, shown in yellow; TaggedText swaps the
            // [icon]warning[/icon] tag for the inline content registered under "warning", a
            // warning-sign glyph.
            Field(label = {
                WithContentColor(CrystalPalette.Statuses.yellowText) {
                    TaggedText(
                        i18n.tr("[icon]warning[/icon] Do not change these settings unless you are advised to"),
                        inlineContent = mapOf("warning" to @Composable { Text("\u26A0") })
                    )
                }
            })

            // Options come from GraphicsApi.AVAILABLE with each constant's name as its label.
            // Unlike the header row, paddings here are computed for left-to-right whatever the
            // current layout direction is.
            graphicsApi?.let { api ->
                Field(
                    paddings = PaddingValues(
                        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                        top = 0.75.unit,
                        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                        bottom = 1.unit
                    ),
                    control = {
                        Select(
                            GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) },
                            api,
                            Modifier.testTag("rendererTestTag"),
                            Modifier.testTag("rendererDropdownTextTag"),
                            onSelect = model::onGraphicsApiChange
                        )
                    },
                    label = {
                        DangerousSettingsLabel(i18n.tr("Renderer:"), Modifier.testTag("rendererLabelTestTag"))
                    }
                )
            }

            // The options list comes from state.availableLoggingLevels rather than every Level,
            // with labels from getDisplayName(Level); the label reads "Agent log level:" when a
            // remote environment id is present.
            loggingLevel?.let { logLevel ->
                Field(
                    paddings = PaddingValues(
                        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                        top = DefaultFieldPaddings.calculateTopPadding(),
                        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                        bottom = 1.unit
                    ),
                    control = {
                        Select(
                            availableLoggingLevels.map { level -> SelectItem(getDisplayName(level), level) },
                            logLevel,
                            onSelect = model::onLoggingLevelChange
                        )
                    },
                    label = {
                        DangerousSettingsLabel(
                            if (remDevId == null) i18n.tr("Log level:")
                            else i18n.tr("Agent log level:"),
                            Modifier.testTag("logLevelLabelTestTag")
                        )
                    }
                )
            }

            // Drawn without a null check, so httpLoggingVerbosity is always passed straight to the
            // select.
            Field(
                paddings = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    top = DefaultFieldPaddings.calculateTopPadding(),
                    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = 1.unit
                ),
                control = {
                    Select(
                        availableHttpLoggingVerbosity.map { l ->
                            SelectItem(
                                getDisplayName(l),
                                l
                            )
                        },
                        httpLoggingVerbosity,
                        onSelect = model::onVerboseHttpLoggingChange
                    )
                },
                label = {
                    DangerousSettingsLabel(i18n.tr("Verbose HTTP logging:"), Modifier.testTag("httpLoggingLabelTestTag"))
                }
            )

            // Entries are keyed by "version (name)"; associateBy keeps the last executable when
            // two share a label. The map keeps insertion order, so with two found executables the
            // list reads Default, the two entries, then Custom, and with none found it holds only
            // Custom.
            sshExecutableLocations?.let { sshExecutables ->
                val locations = sshExecutables.map { SshExecutableItem.Entry(it) }
                    .associateBy { "${it.sshExecutable.version} (${it.sshExecutable.name})" }
                // "Default" is offered only when executables were found
                val items: Map<String, SshExecutableItem> =
                    (if (locations.isNotEmpty()) mapOf<String, SshExecutableItem>("Default" to SshExecutableItem.Default) else emptyMap()) +
                        locations + ("Custom" to SshExecutableItem.Custom)

                // Seeded once from the user's saved location, or empty when there is none.
                var textFieldValue by remember { mutableStateOf(TextFieldValue(userSelectedSshExecutable?.location ?: "")) }
                // The initial error state runs the model's path check once, at first composition;
                // a blank path is never treated as an error.
                var isError by remember {
                    mutableStateOf(
                        if (textFieldValue.text.isBlank()) false
                        else !model.onCustomSshExecutablePathChange(textFieldValue.text)
                    )
                }
                // True while a typed path is waiting for its check; it drives the Loader shown
                // inside the input.
                var isDirty by remember { mutableStateOf(false) }
                // Initial choice: a saved executable that equals one of the found ones selects its
                // Entry, any other saved executable selects Custom, and no saved executable
                // selects Default.
                var selectedItem by remember {
                    mutableStateOf<SshExecutableItem>(
                        userSelectedSshExecutable?.let { executable ->
                            if (executable in sshExecutables) SshExecutableItem.Entry(executable)
                            else SshExecutableItem.Custom
                        } ?: SshExecutableItem.Default
                    )
                }

                Field(
                    paddings = PaddingValues(
                        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                        top = DefaultFieldPaddings.calculateTopPadding(),
                        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                        bottom = 1.unit
                    ),
                    control = {
                        Column {
                            // Default sends null to the model and Entry sends its executable.
                            // Custom only changes the local selection, so the model hears nothing
                            // until a path is typed.
                            Select(
                                items.map { (label, item) -> SelectItem(label, item) },
                                selectedItem,
                                onSelect = { value ->
                                    selectedItem = value
                                    when (value) {
                                        is SshExecutableItem.Default -> model.onSshExecutableChange(null)
                                        is SshExecutableItem.Entry -> model.onSshExecutableChange(value.sshExecutable)
                                        else -> {}
                                    }
                                }
                            )
                            // The path input exists only while Custom is selected, so its
                            // remembered job and scope are dropped when another item is chosen.
                            if (selectedItem is SshExecutableItem.Custom) {
                                // Holds the most recent validation coroutine so the next keystroke
                                // can cancel it before it runs.
                                var job by remember { mutableStateOf<Job?>(null) }
                                val scope = rememberCoroutineScope()
                                // With a zero debounce every keystroke reaches onValueChange, and
                                // the cancel-and-relaunch below is what collapses fast typing into
                                // one check.
                                Input(
                                    textFieldValue,
                                    debounceMillis = 0L,
                                    onValueChange = { input ->
                                        job?.cancel()
                                        isDirty = true
                                        isError = false
                                        job = scope.launch {
                                            // The text is committed inside the coroutine, so a
                                            // keystroke whose job is cancelled before it runs
                                            // never reaches textFieldValue.
                                            textFieldValue = input
                                            // Blank input skips the model check and counts as
                                            // valid. Otherwise a false result from
                                            // onCustomSshExecutablePathChange marks the field as
                                            // an error.
                                            isError = input.text.isNotBlank() && !model.onCustomSshExecutablePathChange(input.text)
                                            isDirty = false
                                        }
                                    },
                                    onSubmit = { },
                                    isError = isError
                                ) {
                                    // The Loader shows from the keystroke until the launched check
                                    // finishes and clears isDirty.
                                    if (isDirty) {
                                        Loader()
                                    }
                                }
                            }
                        }
                    },
                    label = {
                        DangerousSettingsLabel(i18n.tr("SSH executable location:"))
                    }
                )
            }

            // Both bounds are seeded once from the model's range as plain decimal text, for
            // example start 1024 gives "1024".
            sshDynamicForwardingPortRange?.let { selectedPortRange ->
                var startTextFieldValue by remember { mutableStateOf(TextFieldValue(selectedPortRange.start.toString())) }
                var endTextFieldValue by remember { mutableStateOf(TextFieldValue(selectedPortRange.end.toString())) }
                // Holds the user-facing message from the last validation; null means no error, and
                // both inputs use it for their error state.
                var sshDynamicPortForwardingError by remember { mutableStateOf<String?>(null) }
                // Stays false until the first edit, so the seeded values are neither validated nor
                // saved at first composition; once set it is never reset.
                var dirty by remember { mutableStateOf(false) }

                // Perform validation and update the port range model
                fun validateAndSave(): String? =
                    try {
                        // toInt throws NumberFormatException for empty, non-digit or
                        // Int-overflowing text, for example "" or "99999999999", and that becomes
                        // the "should be a number" message.
                        val parsedStart = startTextFieldValue.text.toInt()
                        val parsedEnd = endTextFieldValue.text.toInt()
                        // Update model with valid numbers if no exception is thrown
                        model.onSshDynamicPortForwardingRangeChange(PortRange(parsedStart, parsedEnd))
                        // Null signals success, so the caller clears any shown error.
                        null
                    } catch (e: NumberFormatException) {
                        // Each exception type maps to one message. Range exceptions may come from
                        // the PortRange constructor or from the model call, and in either case no
                        // later line runs.
                        i18n.tr("Argument should be a number")
                    } catch (e: InvalidPortRangeException) {
                        i18n.tr("The lower bound of the port range should be less than the upper one")
                    } catch (e: PortOutOfRangeException) {
                        i18n.tr("The port range should be within the range [1, 65535]")
                    }

                Field(
                    paddings = PaddingValues(
                        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                        top = DefaultFieldPaddings.calculateTopPadding(),
                        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                        bottom = 1.unit
                    ),
                    label = {
                        Column {
                            // Label, both inputs and the dash sit in one row spaced by 1.unit and
                            // aligned on their text baselines.
                            HorizontalZebra(1.unit) {
                                DangerousSettingsLabel(i18n.tr("SSH SOCKS proxy port range:"), Modifier.alignByBaseline())
                                Input(
                                    startTextFieldValue,
                                    Modifier.width(6.unit).alignByBaseline(),
                                    onValueChange = { newValue ->
                                        startTextFieldValue = newValue
                                        dirty = true
                                    },
                                    isError = sshDynamicPortForwardingError != null
                                )
                                Text("-", Modifier.alignByBaseline())
                                Input(
                                    endTextFieldValue,
                                    Modifier.width(6.unit).alignByBaseline(),
                                    onValueChange = { newValue ->
                                        endTextFieldValue = newValue
                                        dirty = true
                                    },
                                    isError = sshDynamicPortForwardingError != null
                                )
                                // The help title is passed without i18n.tr, unlike the help body.
                                ContextHelp("More on the SSH SOCKS proxy port range") {
                                    Text(i18n.tr("The range of local ports that will be used by Toolbox App to allocate a SOCKS proxy required for the SSH dynamic port forwarding. Each connection requires one port."))
                                }
                            }
                            // The error text expands in when the message becomes non-null and
                            // shrinks away when it returns to null.
                            FadeInOut(
                                sshDynamicPortForwardingError,
                                enter = FastVerticalExpandTransition,
                                exit = FastVerticalShrinkTransition
                            ) { error ->
                                Text(error)
                            }
                        }
                    }
                )

                // Keyed on both texts and the dirty flag, so after the first edit every change of
                // either bound validates again and saves if valid. Typing "8080" into the start
                // field runs four checks, one per character, each saving whenever its intermediate
                // value is accepted.
                LaunchedEffect(startTextFieldValue.text, endTextFieldValue.text, dirty) {
                    if (dirty) {
                        sshDynamicPortForwardingError = validateAndSave()
                    }
                }
            }

            // Toggles the jetbrainsd daemon; hidden when the state carries no value.
            daemon?.let { daemonEnabled ->
                BooleanPreference(
                    label = i18n.tr("Enable jetbrainsd"),
                    contextHelp = i18n.tr("Enable to handle jetbrains:// URIs"),
                    checked = daemonEnabled,
                    onCheck = model::onDaemonChange
                )
            }
        }
    }
}

/**
 * Wraps a plain Label in the indented layout shared by the settings placed under the warning.
 */
@Composable
private fun DangerousSettingsLabel(text: String, modifier: Modifier = Modifier) =
    withDangerousSettingLayout(modifier) { Label(text) }

@Composable
private fun withDangerousSettingLayout(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The start padding takes the numeric size of the current text style as dp, so 13.sp text
    // gives a 13.dp indent that follows font size.
    Row(
        modifier = modifier.padding(start = LocalTextStyle.current.fontSize.value.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // A single-space Text before the content adds a further text-width gap ahead of the label.
        Text(" ")
        content()
    }
}

/**
 * Maps tinylog levels to fixed English labels that are not passed through i18n; being a when
 * expression, it must cover every Level constant to compile.
 */
private fun getDisplayName(level: Level) = when (level) {
    Level.OFF -> "Off"
    Level.ERROR -> "Error"
    Level.WARN -> "Warn"
    Level.INFO -> "Info"
    Level.DEBUG -> "Debug"
    Level.TRACE -> "Trace"
}

/**
 * Also an exhaustive when expression, so a new HttpLoggingVerbosity constant breaks compilation
 * until it gets a label here.
 */
private fun getDisplayName(verbosity: HttpLoggingVerbosity) = when (verbosity) {
    HttpLoggingVerbosity.None -> "None"
    HttpLoggingVerbosity.Basic -> "Basic"
    HttpLoggingVerbosity.Headers -> "Headers"
}
