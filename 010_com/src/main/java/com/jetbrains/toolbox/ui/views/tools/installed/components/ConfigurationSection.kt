/*
 * Builds the collapsible Compose "Configuration" section for an installed tool and connects each
 * field to setters on the configuration view state. Expanding the section logs a statistics event.
 * The section then shows, in order, display name, maximum heap size, data location, a JVM options
 * link and a reset link. The heap field converts the stored value to megabytes, checks the typed
 * text against the default, and sends back only valid, changed numbers. Reset goes through a
 * confirmation dialog, so the reset callback runs only after the user confirms.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import org.jetbrains.crystal.Dialog as GatewayAwareDialog
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun ConfigurationSection(
  config: InstalledToolSettingsViewState.ConfigurationSection,
  model: InstalledToolMetaViewModel
) {
  val fus = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  // The scope is tied to this composition, so work launched on it is cancelled when the section
  // leaves the screen.
  val scope = rememberCoroutineScope()
  CollapsibleSection(title = i18n.tr("Configuration"), onExpand = {
    fus.logger.logVararg(Fus.Counters.UI.toolSettings) {
      this.action = FusEnums.UIAction.EXPAND_SECTION
      this.generator = it
      this.section = FusEnums.SelfSettingsSection.CONFIGURATION
    }
  }) {
    DisplayNameField(config.displayName) { config.setDisplayName(it) }

    XmxField(config.xmx, config.defaultXmx) { config.setXmx(it) }

    // The validator from the view state is handed to PathInput unchanged; this section does no
    // path checking of its own.
    DataLocationInput(config.dataLocation, { config.setDataLocation(it) }) {
      config.validateDataLocation(it)
    }

    EditJvmOptionsField {
      // The view model call runs in a coroutine on the remembered scope, so the click handler
      // returns without waiting for it.
      scope.launch {
        model.onVMOptionsEditRequested(model.tool)
      }
    }

    ResetAllSettingsField(config.toolName) {
      config.onResetAllSettings()
    }
  }
}

@Composable
internal fun DisplayNameField(value: TextFieldValue, onInput: (TextFieldValue) -> Unit) {
  val i18n = LocalI18n.current

  // Default field paddings without the top padding
  Field(
    paddings = PaddingValues(
            DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            0.unit,
            DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            DefaultFieldPaddings.calculateBottomPadding()
          )
  ) {
    Input(
      value = value,
      labelText = i18n.tr("Display name"),
      onInput = onInput
    )
  }
}

/**
 * Text that is empty or not a number becomes 0 rather than failing. Through normalizeXmx, "2g"
 * gives 2048, "512k" gives 0 because integer division drops the remainder, "1073741824" gives
 * 1024, and "" gives 0.
 */
private fun String.toLongOrZero(): Long = this.toLongOrNull() ?: 0L

// Converts a JVM heap size value (plain bytes or with a k/m/g suffix) to megabytes
fun normalizeXmx(xmx: String): Long = when (xmx.lastOrNull()) {
    'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
    'm', 'M' -> xmx.dropLast(1).toLongOrZero()
    'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
    else -> xmx.toLongOrZero() / 1024 / 1024
  }

@Composable
internal fun XmxField(
  xmx: String?,
  defaultXmx: String,
  onChange: (String) -> Unit
) {
  val i18n = LocalI18n.current
  // A null xmx stays null and gives empty input text, so the placeholder with the default value is
  // shown instead.
  val xmxAsLong = xmx?.let(::normalizeXmx)
  // The default is converted again only when defaultXmx changes.
  val defaultXmxAsLong = remember(defaultXmx) { normalizeXmx(defaultXmx) }
  val inputText = xmxAsLong?.toString() ?: ""
  val inputValue = TextFieldValue(inputText, TextRange(inputText.length))
  // This state is not remembered, so each recomposition starts it from the text derived from xmx
  // with the cursor at the end.
  val inputValueState = mutableStateOf(inputValue)
  val inputState = derivedStateOf(structuralEqualityPolicy()) { inputValueState.value.text }
  val xmxIsInvalidState = derivedStateOf(structuralEqualityPolicy()) {
    // Non-empty text that does not parse as a Long counts as invalid, for example "12a" or a
    // number beyond the Long range.
    inputState.value.length > 0 && inputState.value.toLongOrNull() == null
  }
  val xmxIsOutOfRangeState = derivedStateOf(structuralEqualityPolicy()) {
    // Only parseable numbers below the default are out of range. For example, with a default of
    // "2g" (2048), typing 1024 is out of range. Empty text is neither invalid nor out of range, so
    // it counts as valid.
    inputState.value.toLongOrNull()?.let { it < defaultXmxAsLong } ?: false
  }
  val xmxIsValidState = derivedStateOf(structuralEqualityPolicy()) {
    // Invalid and out of range can never both hold, because one needs an unparseable number and
    // the other a parsed one. So exactly one of the three hints below is visible at a time.
    !xmxIsInvalidState.value && !xmxIsOutOfRangeState.value
  }
  Field(
    hint = {
      Box {
        FastFadeInOut(visible = xmxIsValidState.value) {
          Text(i18n.tr("Default: ") + "$defaultXmxAsLong " + i18n.tr("MB"))
        }
        FastFadeInOut(visible = xmxIsInvalidState.value) {
          Text(i18n.tr("Enter a number"))
        }
        FastFadeInOut(visible = xmxIsOutOfRangeState.value) {
          Text(i18n.tr("Must be at least ") + "$defaultXmxAsLong " + i18n.tr("MB"))
        }
      }
    }
  ) {
    // Keeps the user's edit (including selection) across recompositions while the text is unchanged
    val inputValueStateRemember = remember { mutableStateOf(inputValue) }
    // While the text from xmx still matches the remembered edit, the remembered value is shown so
    // the cursor and selection survive recomposition. Once they differ, the fresh value is used.
    val copyInputValue = if (inputText == inputValueStateRemember.value.text) inputValueStateRemember.value else inputValueState.value
    Row(
      verticalAlignment = Alignment.CenterVertically
    ) {
      Label(
        modifier = Modifier.alignByBaseline(),
        text = i18n.tr("Maximum heap size")
      )
      Spacer(Modifier.width(1.unit))
      Input(value = copyInputValue,
            modifier = Modifier
              .alignByBaseline()
              .width(7.unit)
              .testTag("heapSize"),
            placeholder = defaultXmxAsLong.toString(),
            isError = !xmxIsValidState.value,
            onInput = {
        inputValueState.value = it
        inputValueStateRemember.value = it
        if (xmxIsValidState.value) it.text.let {
          // Validity is read after the new text is stored, so it reflects what was typed. Empty
          // text is never sent, and neither is a number equal to the current value in megabytes.
          // For example, if xmx is "2g", typing 2048 sends nothing.
          if (it.length > 0 && it.toLongOrNull() != xmxAsLong) {
            // The "m" suffix makes normalizeXmx read the value back as megabytes, for example
            // "4096" becomes "4096m".
            onChange(it + "m")
          }
        }
      })
      Spacer(Modifier.width(1.unit))
      Text(i18n.tr("MB"), Modifier.alignByBaseline())
    }
  }
}

@Composable
internal fun DataLocationInput(
  dataLocation: String,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: ((path: String) -> String?)? = null
) {
  val i18n = LocalI18n.current
  // The handler returns the path it received, so PathInput gets the same value back after onChange
  // runs.
  PathInput(
    value = dataLocation,
    onChange = {
      onChange(it)
      it
    },
    labelText = i18n.tr("System, config and logs directory"),
    expandTitle = i18n.tr("Select\u2026"),
    enabled = enabled,
    validate = validate
  )
}

@Composable
internal fun EditJvmOptionsField(onClick: () -> Unit) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  Field {
    LinkButton(i18n.tr("Edit JVM options\u2026"), {
      // The open event is logged with mouse as the generator before the caller's callback runs.
      statisticsManager.logger.log(Fus.Counters.UI.VMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
      onClick()
    }, modifier = Modifier.testTag("editJvmOptionsButton"))
  }
}

@Composable
internal fun ResetAllSettingsField(
  toolName: String,
  onConfirm: () -> Unit
) {
  val i18n = LocalI18n.current

  // The flag is remembered so the dialog stays open across recompositions. It starts closed.
  val dialogIsOpenState = remember { mutableStateOf(false) }
  val dialogIsOpen by dialogIsOpenState

  if (dialogIsOpen) {
    // Confirming runs the reset and then closes the dialog. Cancelling only closes it.
    ResetAllSettingsDialog(toolName, {
      onConfirm()
      dialogIsOpenState.value = false
    }) { dialogIsOpenState.value = false }
  }

  Field {
    LinkButton(i18n.tr("Reset all settings\u2026"), {
      dialogIsOpenState.value = true
    }, warning = true)
  }
}

/**
 * Shows a warning dialog that passes its confirm and cancel actions straight to the dialog
 * component. The dialog does not close itself; its caller controls whether it is shown, as
 * ResetAllSettingsField does with its remembered flag.
 */
@Composable
fun ResetAllSettingsDialog(
  toolName: String,
  onConfirm: () -> Unit,
  onCancel: () -> Unit,
) {
  val i18n = LocalI18n.current
  GatewayAwareDialog(
    title = i18n.tr("Reset settings"),
    content = {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          i18n.tr(
            "VMOptions, installed and disabled plugins for $toolName will be reset to the state provided by the Toolbox Enterprise.")
        )
        Text(i18n.tr("This operation cannot be undone."))
      }
    },
    confirmButtonName = i18n.tr("Reset"),
    onConfirm = onConfirm,
    warning = true,
    dismissButtonName = i18n.tr("Cancel"),
    onDismiss = onCancel,
  )
}
