/*
 * Builds row content with a two-item radio group: the default VM options file has value true and a
 * custom file has value false. The selected item is read from ijSettings.useDefaultVmOptions and
 * is not kept here. Picking either item sends a copy of ijSettings with the new flag to
 * model.onIntellijSettingsChanged. Unless a per-machine file is in use, the default item's header
 * shows where the current file sits, or an unknown-location marker. The custom item is disabled
 * whenever reasonForNoCustomVmOptions is non-null, and that reason is also passed to
 * VmOptionsSuggestion next to its header.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

// Field content choosing between the default and a custom VM options file.
fun vmOptionsRadioGroup(
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
  model: InstalledToolMetaViewModel,
  defaultSettingsLocation: String,
  i18n: I18n,
  osIntegration: OSIntegrationManager,
): @Composable RowScope.() -> Unit = {
  val reason = ijSettings.reasonForNoCustomVmOptions
  RadioButtonGroup(
    items = listOf(
      RadioItem(
        headerText = {
          Text(
            text = i18n.pgettext(
              "settings.configuration",
              "settings.configuration.default.vmoptions"
            ),
            fontWeight = FontWeight.Medium
          )
          if (!ijSettings.isCustomizedWithPerMachineVmOptionsFile && ijSettings.vmoptionsFileLocation.toString()
              .isNotEmpty()
          ) {
            // This branch runs only when no per-machine file is used and the location string is
            // non-empty. The shown path is made relative to defaultSettingsLocation.
            val relativeVmOptionsFileLocation =
              relativizeTo(ijSettings.vmoptionsFileLocation, defaultSettingsLocation)
            // The relative form is what gets displayed. The absolute path is kept only for the
            // file manager action below.
            DefaultVmLocationText(relativeVmOptionsFileLocation)
            // The button appears only for an exact match. For example, a customFileName of
            // "abc.vmoptions" needs the relative path to be "/bin/abc.vmoptions", so any other
            // location gets no button.
            if (relativeVmOptionsFileLocation == "/bin/${ijSettings.customFileName}") {
              // The button passes the absolute vmoptionsFileLocation, not the relative text, to
              // showInFileManager.
              IconButton(
                { osIntegration.showInFileManager(ijSettings.vmoptionsFileLocation.toString()) },
                modifier = Modifier.pointerHoverIcon(icon = PointerIcon.Hand).padding(start = 4.dp)
                  .size(14.dp)
              ) {
                // The content description is null, and the 14 dp size matches the button's own
                // size.
                Icon(ResIcons.FileManager, null, modifier = Modifier.size(14.dp))
              }
            }
          } else if (!ijSettings.isCustomizedWithPerMachineVmOptionsFile) {
            // This is reached when the location string is empty. With a per-machine file, neither
            // branch runs and the header shows only its title.
            DefaultVmLocationUnknown()
          }
        },
        description = {
          Text(
            i18n.pgettext(
              "settings.configuration",
              "settings.configuration.default.vmoptions.description"
            )
          )
        },
        value = true
      ),
      RadioItem(
        headerText = {
          Text(
            text = i18n.pgettext(
              "settings.configuration",
              "settings.configuration.custom.vmoptions"
            ),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(end = 4.dp),
          )
          VmOptionsSuggestion(
            reason = reason, modifier = Modifier.align(Alignment.CenterVertically)
          )
        },
        description = {
          Text(
            i18n.pgettext(
              "settings.configuration",
              "settings.configuration.custom.vmoptions.description"
            )
          )
        },
        enabled = reason == null,
        value = false
      )
    ),
    selectedValue = ijSettings.useDefaultVmOptions,
    onChanged = { model.onIntellijSettingsChanged(ijSettings.copy(useDefaultVmOptions = it)) }
  )
}
