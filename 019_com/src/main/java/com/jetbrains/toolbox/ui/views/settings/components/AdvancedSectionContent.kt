/*
 * Builds the advanced settings section as composable content from a state snapshot, a view model
 * and a dev environment id. It lays out toggles, an HTTP header editor, graphics API and log level
 * dropdowns, a free-text options field, an SSH executable chooser and a port range editor. Every
 * control except the HTTP heading and the remote-options text field appears only when its state
 * field is non-null, and each starts from that field's value. User edits return only through the
 * view model's change callbacks, while remembered Compose state holds text, dirty and error flags
 * across recompositions.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.network.InvalidPortRangeException
import com.jetbrains.toolbox.platform.network.PortOutOfRangeException
import com.jetbrains.toolbox.platform.network.PortRange
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.tinylog.Level

/**
 * Implements the composable extension function type on CollapsibleColumnScope, so an instance can
 * be passed wherever such section content is expected, and invoking it renders every control below
 * in order.
 */
internal class AdvancedSectionContent(
  private val state: SettingsViewState.Advanced,
  private val i18n: I18n,
  private val model: SettingsViewModel.Advanced,
  private val remDevId: DevEnvironmentId,
) : @Composable CollapsibleColumnScope.() -> Unit {

  /**
   * Renders from the state snapshot passed to the constructor. Nothing here writes to that
   * snapshot; new values come only from whoever builds the next instance.
   */
  @Composable
  override fun invoke(scope: CollapsibleColumnScope) {
    // The toggle is omitted entirely when the state field is null, not shown disabled.
    state.showInstalledBuild?.let {
      // Each onChange is wrapped in remember(model), so the same lambda instance is reused across
      // recompositions until the model object changes.
      BooleanPreference(
        label = i18n.tr("Display build numbers for installed tools"),
        value = it,
        onChange = remember(model) {
          { value -> model.onShowInstalledBuildChange(value) }
        }
      )
    }

    state.allowPatches?.let {
      BooleanPreference(
        label = i18n.tr("Allow updating tools via patches"),
        value = it,
        onChange = remember(model) {
          { value -> model.onAllowPatchesChange(value) }
        }
      )
    }

    // The description is passed beside the label, unlike the two toggles above.
    state.submitExceptionsAutomatically?.let {
      BooleanPreference(
        label = i18n.tr("Submit exceptions automatically"),
        description = i18n.tr("Exception messages are not submitted"),
        value = it,
        onChange = remember(model) {
          { value -> model.onSubmitExceptionsAutomaticallyChange(value) }
        }
      )
    }

    // The header name state is remembered without a key, so it is seeded from additionalHeaderName
    // only on first composition; later changes to that field do not replace what the user has
    // typed.
    state.additionalHeaderName?.let {
      var name by remember { mutableStateOf(TextFieldValue(it)) }
      // The value starts as null, which keeps showText false so the secret stays hidden until
      // something assigns a value. The MutableState object is kept, not just its delegate, so it
      // can be handed to the header effect below.
      val valueDelegate = remember { mutableStateOf<TextFieldValue?>(null) }
      var value by valueDelegate
      // Read once here because the header paddings follow the current layout direction, while the
      // later fields compute their paddings with a fixed Ltr.
      val layoutDirection = LocalLayoutDirection.current
      // TextFieldValue also carries selection and composition, so the text comparison keeps cursor
      // moves from reaching the model. Local state is still updated on every call so the caret
      // stays where the user put it.
      val onKeyValueChange = remember(model) {
        { newKey: TextFieldValue ->
          if (newKey.text != name.text) {
            model.onAdditionalHeaderNameChange(newKey.text)
          }
          name = newKey
        }
      }

      // Same text comparison as the name handler. When value is still null, any new text,
      // including an empty string, differs from null and is sent to the model.
      val onValueChange = remember(model) {
        { newValue: TextFieldValue ->
          if (newValue.text != value?.text) {
            model.onAdditionalHeaderValueChange(newValue.text)
          }
          value = newValue
        }
      }

      KeyWithSecretValue(
        label = i18n.tr("Additional HTTP header"),
        description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
        keyLabel = i18n.tr("Name"),
        valueLabel = i18n.tr("Value"),
        keyValue = name,
        value = value ?: TextFieldValue(""),
        showText = value != null,
        paddings = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
          top = 3.5.unit,
          end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
          bottom = 3.5.unit
        ),
        onKeyChange = onKeyValueChange,
        onValueChange = onValueChange
      )

      // The testing-environment flag is read during composition because LocalTestingEnvironment
      // cannot be read inside the effect's coroutine.
      val isTestingEnvironment = LocalTestingEnvironment.current
      val additionalHeaderValue = state.additionalHeaderValue
      // Keyed on additionalHeaderValue, so the effect is cancelled and restarted each time that
      // state value changes. It receives valueDelegate itself, which lets it write the shown
      // value.
      LaunchedEffect(
        key1 = additionalHeaderValue,
        block = AdvancedSectionHeaderEffect(state, valueDelegate, isTestingEnvironment, model, null)
      )
    }

    // Heading-only field: it has a label but no content, and it is rendered whenever this section
    // is, regardless of state.
    @Composable
    fun HeaderNameLabel(i18n: I18n): @Composable RowScope.() -> Unit {
      return {
        Text(text = i18n.tr("HTTP Settings"), color = JBTheme.current.text.secondary.enabled, style = JBTheme.current.text.style(TextStyle.SliderTitle.INSTANCE))
      }
    }

    Field(labelContent = HeaderNameLabel(i18n))

    @Composable
    fun GraphicsApiComposable(model: SettingsViewModel.Advanced, state: GraphicsApi): @Composable () -> Unit {
      return {
        // The four options are listed explicitly. The current selection and each picked item are
        // translated between GraphicsApi and I18nGraphicsApi by mapToI18n and mapToGraphicsApi.
        Dropdown(items = listOf(I18nGraphicsApi.AUTO, I18nGraphicsApi.DX11, I18nGraphicsApi.VULKAN, I18nGraphicsApi.OPENGL), selectedItem = state.mapToI18n(), onSelect = remember(model) { { item -> model.onGraphicsApiChange(item.mapToGraphicsApi()) } }, possibleSettings = listOf(I18nGraphicsApi.AUTO), modifier = Modifier.fillMaxWidth())
      }
    }

    @Composable
    fun GraphicsApiLabelComposable(i18n: I18n): @Composable RowScope.() -> Unit {
      return {
        Text(text = i18n.tr("Graphics API"), color = JBTheme.current.text.secondary.enabled, style = JBTheme.current.text.style(TextStyle.SliderTitle.INSTANCE))
      }
    }

    state.graphicsApi?.let {
      Field(paddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = 0.75.unit,
        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = 1.unit
      ), labelContent = GraphicsApiLabelComposable(i18n), content = GraphicsApiComposable(model, it))
    }

    @Composable
    fun LogLevelContent(
      state: SettingsViewState.Advanced,
      logLevel: Level,
      model: SettingsViewModel.Advanced,
    ): @Composable () -> Unit {
      return {
        Dropdown(
          items = if (state.isCustomLoggingLevel) I18nLogLevel.entries else I18nLogLevel.entries.dropLast(1),
          selectedItem = logLevel.mapToI18N(),
          onSelect = remember(model) {
            { newValue ->
              model.onLogLvLChange(newValue.toLogLevel())
              // Makes the lambda's result Unit whatever onLogLvLChange returns.
              Unit
            }
          },
          modifier = Modifier.fillMaxWidth()
        )
      }
    }

    @Composable
    fun LogLevelLabel(
      devEnvId: DevEnvironmentId,
      i18n: I18n,
    ): @Composable RowScope.() -> Unit {
      return {
        Text(
          text = if (devEnvId.value != "") i18n.tr("Workspace log level") else i18n.tr("Log level"),
          color = JBTheme.current.text.secondary.enabled,
          style = JBTheme.current.text.style(TextStyle.SliderTitle.INSTANCE)
        )
      }
    }

    state.loggingLevel?.let {
      Field(
        paddings = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = DefaultFieldPaddings.calculateTopPadding(),
          end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        ),
        content = LogLevelContent(state, it, model),
        labelContent = LogLevelLabel(remDevId, i18n)
      )
    }

    @Composable
    fun AdvancedFieldContent(
      state: SettingsViewState.Advanced,
      model: SettingsViewModel.Advanced,
    ): @Composable () -> Unit {
      return {
        // The initial text is taken once, with null shown as empty. Each keystroke goes straight
        // to onAdvancedFieldChange without any validation in this code.
        var value by remember { mutableStateOf(TextFieldValue((state.advancedFieldValue ?: ""))) }
        TextField(
          value = value,
          enabled = true,
          modifier = Modifier.fillMaxWidth(),
          onValueChange = {
            value = it
            model.onAdvancedFieldChange(it.text)
          }
        )
      }
    }

    @Composable
    fun AdvancedFieldLabel(i18n: I18n): @Composable RowScope.() -> Unit {
      return {
        Text(
          text = i18n.tr("Additional options passed to the remote server"),
          color = JBTheme.current.text.secondary.enabled,
          style = JBTheme.current.text.style(TextStyle.SliderTitle.INSTANCE)
        )
      }
    }

    Field(
      paddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = DefaultFieldPaddings.calculateTopPadding(),
        end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = 1.unit
      ),
      content = AdvancedFieldContent(state, model),
      labelContent = AdvancedFieldLabel(i18n)
    )

    @Composable
    fun SshExecutableLabel(i18n: I18n): @Composable RowScope.() -> Unit {
      return {
        Text(
          text = i18n.tr("SSH executable"),
          color = JBTheme.current.text.secondary.enabled,
          style = JBTheme.current.text.style(TextStyle.SliderTitle.INSTANCE)
        )
      }
    }

    @Composable
    fun SshExecutableContent(
      sshExecutableItems: Map<String, SshExecutableItem>,
      model: SettingsViewModel.Advanced,
      selectedItemDelegate: MutableState<SshExecutableItem>,
      textFieldValueDelegate: MutableState<TextFieldValue>,
      isErrorDelegate: MutableState<Boolean>,
      isDirtyDelegate: MutableState<Boolean>,
    ): @Composable () -> Unit {
      return {
        // The dropdown works with display names, and onSelect maps the name back through
        // sshExecutableItems. A name missing from the map is ignored. The remember keys compare
        // maps by content, so the map rebuilt on each recomposition does not replace the lambda
        // unless its entries change.
        Dropdown(items = sshExecutableItems.keys, selectedItem = selectedItemDelegate.value.name, onSelect = remember(model, sshExecutableItems) {
          { item ->
            val selectedItem = sshExecutableItems.get(item)
            selectedItem?.let { item ->
              selectedItemDelegate.value = item
              when (item) {
                is SshExecutableItem.Default -> {
                  // Default sends null as the user-selected executable.
                  model.onUserSelectedSshExecutableChange(null)
                }

                is SshExecutableItem.Custom -> {
                  // Picking Custom marks the field dirty and checks the current text, so any
                  // error shows right away and a valid path is sent to the model.
                  isDirtyDelegate.value = true
                  if (textFieldValueDelegate.value.text.isBlank()) {
                    // User selected Custom but didn't set the custom path, show an error
                    isErrorDelegate.value = true
                  } else if (model.onCustomSshExecutablePathChange(textFieldValueDelegate.value.text).not()) {
                    // User selected Custom and their path was invalid, show an error
                    isErrorDelegate.value = true
                  } else {
                    isErrorDelegate.value = false
                  }
                }

                is SshExecutableItem.Entry -> {
                  // User picked one of the ssh versions detected by Toolbox
                  model.onUserSelectedSshExecutableChange(item.sshExecutable)
                }
              }
            }
          }
        }, possibleSettings = listOf(SshExecutableItem.Default.name), modifier = Modifier.fillMaxWidth())

        // The path text field is shown only while Custom is selected. Its text survives switching
        // away and back because textFieldValueDelegate lives in the caller.
        if (selectedItemDelegate.value == SshExecutableItem.Custom) {
          val onCustomPathChange = remember(model, textFieldValueDelegate, isErrorDelegate, isDirtyDelegate) {
            { newValue: TextFieldValue ->
              textFieldValueDelegate.value = newValue
              isDirtyDelegate.value = true
              // Blank text counts as an error without calling the model. Otherwise the error flag
              // is the negation of onCustomSshExecutablePathChange's Boolean result.
              isErrorDelegate.value = newValue.text.isBlank() || model.onCustomSshExecutablePathChange(newValue.text).not()
            }
          }
          // An error is shown only after the field is dirty, meaning the user typed or picked
          // Custom. A stored invalid path therefore stays unflagged when the section first opens.
          val showError = isDirtyDelegate.value && isErrorDelegate.value
          // Only the placeholder hint differs between platforms; both branches wire the same state
          // and handler.
          when (currentPlatform.type) {
            Platform.Type.WINDOWS -> {
              TextField(value = textFieldValueDelegate.value, enabled = true, isError = showError, hintText = "C:\\Windows\\System32\\OpenSSH\\ssh.exe", keyboardActions = KeyboardActions(), modifier = Modifier.fillMaxWidth(), maxLines = 1, onValueChange = onCustomPathChange)
            }

            Platform.Type.MACOS,
              Platform.Type.LINUX -> {
              TextField(value = textFieldValueDelegate.value, enabled = true, isError = showError, hintText = "/usr/bin/ssh", keyboardActions = KeyboardActions(), modifier = Modifier.fillMaxWidth(), maxLines = 1, onValueChange = onCustomPathChange)
            }
          }
        }
      }
    }

    state.sshExecutableLocations?.let { sshExecutables ->
      val locations = sshExecutables
        .map { location -> SshExecutableItem.Entry(location) }
        .associateBy { entry -> "${entry.sshExecutable.version} (${entry.sshExecutable.name})" }
      // "Default" is only offered when at least one executable was detected; "Custom" is always last
      val items: Map<String, SshExecutableItem> =
        (if (locations.isNotEmpty()) mapOf<String, SshExecutableItem>("Default" to SshExecutableItem.Default) else emptyMap()) +
          locations + ("Custom" to SshExecutableItem.Custom)
      // Seeded with the stored location when there is a user selection, so switching to Custom
      // shows the previously used path.
      val textFieldValue = remember {
        mutableStateOf(TextFieldValue(state.userSelectedSshExecutable?.location ?: ""))
      }
      // Computed once on first composition. A non-blank stored path is checked through
      // onCustomSshExecutablePathChange right away, while blank text starts without an error.
      val isError = remember {
        mutableStateOf(
          if (textFieldValue.value.text.isBlank()) false
          else !model.onCustomSshExecutablePathChange(textFieldValue.value.text)
        )
      }
      val isDirty = remember { mutableStateOf(false) }
      // A stored executable found in the detected list selects its Entry, any other stored
      // executable selects Custom, and no stored selection selects Default.
      val selectedItem = remember {
        mutableStateOf<SshExecutableItem>(
          state.userSelectedSshExecutable?.let { executable ->
            if (sshExecutables.contains(executable)) SshExecutableItem.Entry(executable) else SshExecutableItem.Custom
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
        content = SshExecutableContent(items, model, selectedItem, textFieldValue, isError, isDirty),
        labelContent = SshExecutableLabel(i18n)
      )
    }

    @Composable
    fun PortRangeContent(i18n: I18n, startTextFieldValueDelegate: MutableState<TextFieldValue>, dirtyDelegate: MutableState<Boolean>, portErrorDelegate: MutableState<String?>, endTextFieldValueDelegate: MutableState<TextFieldValue>): @Composable RowScope.() -> Unit {
      return {
        val sliderTitleTextStyle = JBTheme.current.text.style(TextStyle.SliderTitle.INSTANCE)
        Text(text = i18n.tr("From"), color = JBTheme.current.text.secondary.enabled, style = sliderTitleTextStyle)
        TextField(value = startTextFieldValueDelegate.value, enabled = true, isError = dirtyDelegate.value && (portErrorDelegate.value != null), maxLines = 1, characterLimit = 5, onValueChange = remember(startTextFieldValueDelegate, dirtyDelegate, portErrorDelegate) { { newValue -> startTextFieldValueDelegate.value = newValue; dirtyDelegate.value = true; portErrorDelegate.value = null } }, keyboardActions = KeyboardActions(), hintText = "1024", modifier = Modifier.fillMaxWidth().padding(VerticalPaddingValues(0.unit, 1.unit)))
        Text(text = i18n.tr("To"), color = JBTheme.current.text.secondary.enabled, style = sliderTitleTextStyle)
        TextField(value = endTextFieldValueDelegate.value, isError = dirtyDelegate.value && (portErrorDelegate.value != null), enabled = true, maxLines = 1, characterLimit = 5, onValueChange = remember(endTextFieldValueDelegate, dirtyDelegate, portErrorDelegate) { { newValue -> endTextFieldValueDelegate.value = newValue; dirtyDelegate.value = true; portErrorDelegate.value = null } }, keyboardActions = KeyboardActions(), hintText = "65535", modifier = Modifier.fillMaxWidth().padding(VerticalPaddingValues(0.unit, 1.unit)))
      }
    }

    state.sshDynamicForwardingPortRange?.let { portRange ->
      val startTextFieldValue = remember { mutableStateOf(TextFieldValue(portRange.start.toString())) }
      val endTextFieldValue = remember { mutableStateOf(TextFieldValue(portRange.end.toString())) }
      // Null means no error. The typing handlers in PortRangeContent reset it to null, and the
      // effect below fills it again after validation.
      val sshDynamicPortForwardingError = remember { mutableStateOf<String?>(null) }
      val dirty = remember { mutableStateOf(false) }

      // Parses both bounds and saves the range; returns an error message or null on success
      fun validateAndSave(): String? =
        try {
          // An empty or non-numeric bound, such as "" or "abc", makes toInt throw
          // NumberFormatException, which returns "Argument should be a number" before the model is
          // called.
          val parsedStart = startTextFieldValue.value.text.toInt()
          val parsedEnd = endTextFieldValue.value.text.toInt()
          // If the range is accepted, null is returned. Any InvalidPortRangeException or
          // PortOutOfRangeException raised while building or saving the range is turned into its
          // message below.
          model.onSshDynamicPortForwardingRangeChange(PortRange(parsedStart, parsedEnd))
          null
        } catch (e: NumberFormatException) {
          i18n.tr("Argument should be a number")
        } catch (e: InvalidPortRangeException) {
          i18n.tr("The lower bound of the port range should be less than the upper one")
        } catch (e: PortOutOfRangeException) {
          i18n.tr("The port range should be within the range [1, 65535]")
        }

      // Both port inputs are placed in labelContent as a single row, with no separate content
      // slot.
      Field(
        paddings = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = DefaultFieldPaddings.calculateTopPadding(),
          end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        ),
        labelContent = PortRangeContent(i18n, startTextFieldValue, dirty, sshDynamicPortForwardingError, endTextFieldValue)
      )
      // Each edit changes a key and restarts the effect, so validation follows every keystroke.
      // The dirty check stops the initial values from being re-saved on first composition.
      LaunchedEffect(startTextFieldValue.value.text, endTextFieldValue.value.text, dirty.value) {
        if (dirty.value) {
          sshDynamicPortForwardingError.value = validateAndSave()
        }
      }
    }
  }
}
