/*
 * Renders a collapsible panel of internal settings rows. Most rows appear only when the matching
 * nullable field of SettingsViewState.Internal is non-null. Values are read from the state object,
 * and each edit goes to a method of SettingsViewModel.Internal. The only local state is the
 * latency text buffer and the sample text fields. Two toggles skip the view model: they read
 * FrontendSettingsEntity and the lifecycle tracker directly and write back through handlers built
 * by changeDatabase. The panel ends with navigation buttons, sample text inputs, statistics
 * controls and a busy-time reset.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.highlightable

/**
 * Expansion is owned by the caller, because expanded and onHeaderClick are passed straight to
 * CollapsibleSection. The default onHeaderClick is an empty lambda, and the nullable type also
 * lets a caller pass null.
 */
@Composable
fun InternalSection(
  state: SettingsViewState.Internal,
  model: SettingsViewModel.Internal,
  onHeaderClick: (() -> Unit)? = {},
  expanded: Boolean = false
) {
  // Read once here so the Back and OK buttons near the end can bind navigator::hidePublicSettings
  // as a method reference.
  val navigator = LocalNavigator.current

  CollapsibleSection(
    { Icon(Icons.Settings) },
    "Internal settings",
    expanded = expanded,
    onHeaderClick = onHeaderClick
  ) {
    // A null pluginsSource omits the whole row rather than showing an empty field. Each value
    // change that Input reports is forwarded to setPluginsSource, so the view model receives every
    // edit, not a confirmed value.
    state.pluginsSource?.let {
      Field(label = { TitleText("Plugins source", minMaxLines = 1) }, content = {
        Input(
          value = state.pluginsSource.toString(),
          onValueChange = model::setPluginsSource,
          onClearValue = model::resetToolsSource,
          suffixIcon = {
            IconButton(onClick = model::openPluginsLink) {
              Icon(Icons.OpenExternalLink, tint = JBTheme.current.colors.gray8)
            }
          }, singleLine = true
        )
      })
    }

    // Follows the same pattern as the plugins row: the row is hidden when null, edits go to
    // setToolFeedSource, clearing calls resetToolFeedSource, and the suffix icon calls
    // openToolFeedLink.
    state.toolFeedSource?.let {
      Field(
        label = { TitleText("Tool feed source", minMaxLines = 1) },
        content = {
          Input(value = state.toolFeedSource.toString(),
            onValueChange = model::setToolFeedSource,
            onClearValue = model::resetToolFeedSource,
            suffixIcon = {
              IconButton(onClick = model::openToolFeedLink) {
                Icon(Icons.OpenExternalLink, tint = JBTheme.current.colors.gray8)
              }
            },
            singleLine = true
          )
        },
      )
    }

    // The description is passed as null when the flag is true, so the secondary text shows only
    // while the flag is false.
    state.useSymmetricalAnimatedBorderStyle?.let {
      BooleanPreference(
        label = "Use the Symmetrical animated border style",
        description = if (it) null else "The Dynamic style is now active",
        value = it,
        onValueChanged = model::toggleSymmetricalAnimatedBorderStyle,
      )
    }

    state.welcome?.let {
      BooleanPreference(
        label = "Allow Welcome screen",
        description = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
        value = it,
        onValueChanged = model::toggleWelcome,
      )
    }

    state.showHiddenTools?.let {
      BooleanPreference(
        label = "Show hidden tools",
        description = "JetBrains Client, Toolbox App, etc.",
        value = it,
        onValueChanged = model::toggleShowHiddenTools,
      )
    }

    state.gateway?.let {
      BooleanPreference(
        label = "Enable Gateway integration",
        description = "Restart required",
        value = it,
        onValueChanged = model::toggleGateway,
      )
    }

    // The row's displayed value and enabled state both depend on state.gateway being exactly true,
    // so a null gateway counts as off. Example: enable = true with gateway = null gives value
    // false and enabled false. The same enable with gateway = true gives value true and enabled
    // true.
    state.enableDevcontainersIntegration?.let { enable ->
      BooleanPreference(
        value = enable && state.gateway == true,
        enabled = state.gateway == true,
        onValueChanged = model::toggleDevcontainers,
        title = {
          Column {
            Text("Enable dev container integration")
            Spacer(Modifier.height(2.dp))
            // Medium alpha applies only inside this provider block, so the main title above keeps
            // full alpha.
            CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
              TitleText("Remote environments enabled with Gateway", minMaxLines = 1)
            }
          }
        },
        description = {
          CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
            Text("Restart required")
          }
        },
      )
    }

    state.showAiChat?.let {
      BooleanPreference(
        label = "Show AI chat",
        description = "Enable JetBrains AI-based chat",
        value = it,
        onValueChanged = model::toggleAiChat,
      )
    }

    // Unlike most rows, the two MCP toggles are always rendered, because mcpHub and mcpKitchenSink
    // are used as plain values instead of being unwrapped with let.
    BooleanPreference(
      value = state.mcpHub,
      onValueChanged = model::toggleMcpHub,
      title = { TitleText("Start built-in MCP server") },
      description = { TitleText("MCP server running on port 4827") },
    )

    BooleanPreference(
      value = state.mcpKitchenSink,
      onValueChanged = model::toggleMcpKitchenSink,
      title = { TitleText("Start built-in MCP Kitchen Sink server") },
      description = { TitleText("Located at port 55555") },
    )

    Field(
      content = {
        Column {
          Text("MCP log file:")
          // The file name pattern is appended directly to the string returned by
          // getMcpHubLogDir(), with no separator added here. The <port> placeholder is literal
          // text.
          Text("${PathUtils.getMcpHubLogDir()}mcphub-<port>.log")
          Spacer(Modifier.height(3.dp))
          TitleText("Logging", minMaxLines = 1)
          Text("To enable, launch Toolbox App with -Dmcphub.logging JVM option.")
          // The Open log button appears only while the built-in MCP server toggle is on.
          if (state.mcpHub) {
            SecondaryButton(onClick = model::openMcpHubLogs, content = { Text("Open log") })
          }
        }
      },
    )

    // Restart required is descriptive text only; nothing in this view triggers a restart.
    state.browserIntegration?.let {
      BooleanPreference(
        label = "Register Toolbox App in browsers",
        description = "Restart required",
        value = it,
        onValueChanged = model::toggleBrowserIntegration,
      )
    }

    state.frameFreezeDetectEnabled?.let {
      BooleanPreference(
        value = it,
        onValueChanged = model::toggleFrameFreezeDetectEnabled,
        title = { Text("Enable frame re-freeze detection") },
        description = { Text("Inspect frozen and stuck UI frames to profile performance") }
      )
    }

    // initialLatency seeds a local text buffer once. Because remember has no key, later changes to
    // state.additionalLatency do not overwrite text already in the field while this composition
    // lives. Nothing is sent until OK is clicked: toLongOrNull turns "250" into 250L and calls
    // setAdditionalLatency, while "abc" or an empty string yields null and the click does nothing.
    // Clearing sets the text to "0", which OK would submit as 0L.
    state.additionalLatency?.let { initialLatency ->
      Field(
        content = {
          var delay by remember { mutableStateOf(initialLatency.toString()) }
          Input(
            value = delay,
            onValueChange = { delay = it },
            onClearValue = { delay = "0" },
            modifier = Modifier.widthIn(max = 130.dp)
          )

          Button(onClick = { delay.toLongOrNull()?.let { model.setAdditionalLatency(it) } }) {
            Text("OK")
          }
        },
      )
    }

    state.showBandwidthUsage?.let {
      BooleanPreference(
        label = "Show bandwidth usage",
        description = "Visible on every connected environment",
        value = it,
        onValueChanged = model::toggleBandwidthUsage,
      )
    }

    state.logTransportMetrics?.let {
      BooleanPreference(
        label = "Log metrics of Agent method calls",
        description = "Reconnection required",
        value = it,
        onValueChanged = model::toggleLogTransportMetrics,
      )
    }

    state.multiWindowMode?.let {
      BooleanPreference(
        label = "Use multi-window mode",
        value = it,
        onValueChanged = model::toggleMultiWindowMode,
      )
    }

    state.advancedIDEDirectoryManagementEnabled?.let {
      BooleanPreference(
        label = "Enable advanced IDE directory management",
        value = it,
        onValueChanged = model::toggleAdvancedIDEDirectoryManagementEnabled,
      )
    }

    state.enableLicenseUI?.let {
      BooleanPreference(
        label = "Enable license UI",
        value = it,
        onValueChanged = model::toggleLicenseUiEnabled,
      )
    }

    state.enableInstantUpdate?.let {
      BooleanPreference(
        label = "Enable instant update",
        value = it,
        onValueChanged = model::toggleInstantUpdate,
      )
    }

    state.useModernClientConnectionFlow?.let {
      BooleanPreference(
        label = "Use modern client connection flow",
        value = it,
        onValueChanged = model::toggleUseModernClientConnectionFlow,
      )
    }

    state.enableJbidesRdIntegration?.let {
      BooleanPreference(
        label = "Enable JBIDES integration in Remote Development",
        value = it,
        onValueChanged = model::toggleJbidesIntegration,
      )
    }

    // This is the only row given a highlightable modifier, keyed by FormFields.Troubleshooting.
    state.detectToolsFreezes?.let {
      BooleanPreference(
        label = "Show troubleshooting dialog for unresponsive tool",
        value = it,
        onValueChanged = model::toggleTroubleshooting,
        modifier = Modifier.highlightable(FormFields.Troubleshooting),
      )
    }

    // Read directly from FrontendSettingsEntity during composition instead of from state. The
    // change handler is whatever changeDatabase returns for the lambda that calls
    // setAllowFrontendProcess.
    val allowFrontendProcess = FrontendSettingsEntity.allowFrontendProcess

    BooleanPreference(
      label = "Allow frontend process",
      value = allowFrontendProcess,
      onValueChanged = changeDatabase { FrontendSettingsEntity.setAllowFrontendProcess(it) },
    )

    // Uses the same direct pattern as the frontend toggle, but against the tracker from
    // LocalLifecycleTracker. The value is read during composition and written back through a
    // changeDatabase handler.
    val lifecycleManager = LocalLifecycleTracker.current
    val allowUiToDTransition = lifecycleManager.allowUiToDaemonTransition

    BooleanPreference(
      label = "Allow UI → daemon transition",
      value = allowUiToDTransition,
      onValueChanged = changeDatabase { lifecycleManager.setAllowUiToDaemonTransition(it) },
    )

    // The hotkey input shows only when both showAiChat and multiWindowMode are exactly true; null
    // in either hides it.
    if (state.showAiChat == true && state.multiWindowMode == true) {
      HotkeyInput(
        hotkey = state.aiChatHotkey,
        onHotkeyChange = model::onAiChatHotkeyChange,
        label = "Quick AI chat hotkey",
      )
    }

    // Needed to resolve the start and end sides of DefaultFieldPaddings, which depend on layout
    // direction. Only the top padding is replaced, with 13.dp; the other three sides keep the
    // default values.
    val layoutDirection = LocalLayoutDirection.current

    Field(
      description = {
        TitleText(
          "While studies show that ↓ padding is good for you, " +
              "exceeding this amount may be detrimental to your health and the Layout Inspector"
        )
      },
      padding = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 13.dp,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = DefaultFieldPaddings.calculateBottomPadding()
      ),
      content = {
        SecondaryButton(
          onClick = navigator::hidePublicSettings,
          modifier = Modifier.width(130.dp),
          content = { Text("Back") })
      }
    )

    // This button and the Back button above both call hidePublicSettings; only their label and
    // padding differ.
    Field(content = {
      SecondaryButton(
        onClick = navigator::hidePublicSettings,
        modifier = Modifier.width(130.dp),
        content = { Text("OK") })
    })

    // rememberTextState keeps each sample field's text across recompositions. These sample fields
    // are not connected to the view model, so their contents are never passed on.
    Field {
      val textFieldState = rememberTextState("Null")
      val nullableLabel = "Nullable"

      TextField(
        label = nullableLabel,
        state = textFieldState,
        secondaryText = localizedText("Prefilled"),
        leadingIcon = {
          Icon(
            key = Icons.InfoOutline,
            contentDescription = "Info",
            modifier = Modifier.size(12.dp)
          )
        },
        trailingIcon = {
          Icon(
            key = Icons.InfoOutline,
            contentDescription = "Info",
            modifier = Modifier.size(12.dp),
            tint = JBTheme.current.colors.gray8
          )
        }
      )
    }

    Field {
      // Called with no initial text, unlike the neighbouring sample fields, which pass one.
      val textFieldState = rememberTextState()

      TextField(
        label = "Small field",
        state = textFieldState,
        leadingIcon = {
          Icon(key = Icons.Login, contentDescription = "Info", modifier = Modifier.size(12.dp))
        },
        hint = "Hint".localizedText(),
      )
    }

    Field { TextField(label = "Small field", state = rememberTextState("Text")) }

    // minLines keeps the area at least four lines tall, and maxLines = Int.MAX_VALUE leaves no
    // practical cap on line count. Width is limited to 300.dp.
    Field {
      TextArea(
        state = rememberTextState("Godzilla eats people every next Sunday!"),
        modifier = Modifier.widthIn(max = 300.dp),
        minLines = 4,
        maxLines = Int.MAX_VALUE,
      )
    }

    // The menu icon and the Toggle button below both call toggleStatistics. The description
    // reports the current flag through yesNo(). Both fields disappear when isStatisticsEnabled is
    // null.
    state.isStatisticsEnabled?.let { statisticsEnabled ->
      Field(
        content = {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Type in the command to load/unload the statistics collection library")
            Spacer(Modifier.width(5.dp))
            // onDismissRequest is an empty lambda, so dismissing this menu triggers nothing here.
            Menu(onDismissRequest = {}) {
              Sub(modifier = Modifier.padding(0.dp)) {
                InvokableComponent(key = Icons.LogoJetBrainsLauncher,
                  onClick = model::toggleStatistics)
              }
            }
          }
        },
      )
      Field(
        description = {
          CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
            Text("Statistics collection library is now loaded: ${statisticsEnabled.yesNo()}")
          }
        },
        content = {
          SecondaryButton(onClick = model::toggleStatistics, content = { Text("Toggle") })
        },
      )
    }
    // Shows busyTime through string interpolation next to a Reset button that calls
    // resetNewEnvironmentFormBusyExtensionTime. The row is absent while the value is null.
    state.newEnvironmentFormBusyExtensionTime?.let { busyTime ->
      Field(
        content = {
          Text("Busy form extension time: $busyTime")
          SecondaryButton(onClick = model::resetNewEnvironmentFormBusyExtensionTime, content = { Text("Reset") })
        },
      )
    }
  }
}
