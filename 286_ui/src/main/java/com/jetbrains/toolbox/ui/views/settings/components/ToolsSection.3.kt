package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.highlightable

// region Shell scripts

@Composable
fun ShellScriptsSetting(
  state: SettingsViewState.Tools,
  model: SettingsViewModel.Tools,
  inputModifier: Modifier = Modifier,
  bringIntoView: () -> Unit = {},
  label: String? = LocalI18n.current.tr("Generate shell scripts"),
) {
  val i18n = LocalI18n.current

  val enabled = state.generateShellScripts
  val linksPath = state.shellLaunchersLocation

  // Nothing is shown until both the flag and the location are known
  if (enabled == null || linksPath == null) return

  Column(
    modifier = Modifier
      .highlightable(FormFields.ShellScripts),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    BooleanPreference(
      label = label,
      checked = enabled,
      onCheckedChange = remember(model) {
        // Remembering on model keeps the same function reference across recompositions until model
        // changes.
        model::onGenerateShellScriptsChange
      }
    )

    // The folder field is shown only while the flag is on. When it becomes visible, bringIntoView
    // is called so the expanded content scrolls into view. Hiding it does not call bringIntoView.
    FadeInOut(
      visible = enabled,
      verticalExpandTransition = defaultVerticalExpandTransition,
      verticalShrinkTransition = defaultVerticalShrinkTransition,
      onContentVisibilityChanged = remember(bringIntoView) {
        { visible ->
          if (visible) bringIntoView()
        }
      }
    ) {
      Column {
        // onIconClicked ignores the id, so a click on any icon opens the shell launchers folder.
        val text = Text(
          icons = listOf(
            StringSpanIconSpec(
              icon = UiToolboxIcons.OpenFolder,
              iconId = "OpenFolder",
              i18n = i18n,
              descriptionKey = "Select folder for generated shell scripts"
            )
          ),
          onIconClicked = { id -> model.openShellLaunchersFolder() }
        )
        // Input that is blank or ends with a space is trimmed at both ends, so "  /opt/tools "
        // becomes "/opt/tools", while " /opt/tools" is kept as is. The normalized text is sent to
        // the model and also returned from updateValue.
        TextFieldWithLabel(
          inputModifier = inputModifier,
          hint = linksPath.hint,
          updateValue = { value ->
            val normalizedValue = if (value.isBlank() || value.endsWith(" ")) {
              value.trim()
            } else {
              value
            }
            model.updateShellLaunchersLocationPath(normalizedValue)
            normalizedValue
          },
          getContext = remember(i18n) {
            { PathInputContext(i18n = i18n, breadcrumbsSeparator = i18n.releaseInfo.pathSeparator, hasDrives = i18n.releaseInfo.hasDrives) }
          },
          text = text,
          value = linksPath.text,
          placeholder = linksPath.placeholder
        )
      }
    }
  }
}

// endregion
