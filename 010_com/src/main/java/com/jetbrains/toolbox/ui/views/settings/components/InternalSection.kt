/*
 * Renders a collapsible "Internal" settings group from a SettingsViewState.Internal snapshot and
 * sends each user action to the matching SettingsViewModel.Internal handler. Each nullable state
 * flag becomes a toggle row only when it is non-null, so the view model decides which rows appear
 * by setting or clearing those fields. Link rows either open a test screen through the navigator
 * or call model actions directly, and the statistics rows depend on the statistics flag being
 * known.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.LinkButton
import androidx.compose.material.Text
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

@Composable
fun InternalSection(
  state: SettingsViewState.Internal,
  model: SettingsViewModel.Internal,
) {
  // The navigator is read here, during composition, because the LinkButton click lambda below runs
  // outside composition, where CompositionLocals cannot be read.
  val navigator = LocalNavigator.current

  CollapsibleSection(
    label = "Internal",
    onExpandedChange = model::onSectionExpand,
  ) {
    // A null value leaves the row out entirely, while false still shows the toggle in its off
    // position.
    state.windowMode?.let {
      BooleanPreference(
        label = "Window mode",
        value = it,
        onValueChanged = model::onWindowModeChanged,
      )
    }

    state.useStaging?.let {
      BooleanPreference(
        label = "Use staging server",
        value = it,
        onValueChanged = model::onUseStagingChanged,
      )
    }

    state.gateway?.let {
      BooleanPreference(
        it,
        false,
        onValueChanged = model::onGatewayChanged,
        label = { Text("Gateway") },
        description = { Text("Restart required") },
      )
    }

    state.showHiddenTools?.let {
      BooleanPreference(
        label = "Show hidden tools",
        description = "JetBrains Client, Toolbox App, etc.",
        value = it,
        onValueChanged = model::onShowHiddenToolsChange,
      )
    }

    state.browserIntegration?.let {
      BooleanPreference(
        label = "Register Toolbox App in browsers",
        description = "Restart required",
        value = it,
        onValueChanged = model::onBrowserIntegrationChange,
      )
    }

    // Start and end paddings are resolved for the current layout direction so they mirror in
    // right-to-left layouts; only the top value is overridden to 13.dp.
    val layoutDirection = LocalLayoutDirection.current
    Field(
      paddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 13.dp,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = DefaultFieldPaddings.calculateBottomPadding()
      ),
      label = {
        LinkButton("Test What's new…") {
          // Each click builds a new TestWhatsNew screen instance before navigating.
          navigator.navigate(Screen.TestWhatsNew())
        }
      }
    )

    Field(
      label = {
        LinkButton("Throw Exception", model::throwException)
      }
    )

    // Both statistics rows are shown whenever the flag is non-null, even when it is false; only
    // the note below the submit link depends on its value.
    state.isStatisticsEnabled?.let { isEnabled ->
      Field(label = {
        LinkButton("Show unsent statistics…", model::showUnsentStatistics)
      })
      Field(
        label = {
          LinkButton("Force submit statistics", model::forceSubmitStatistics)
        },
        content = {
          FastFadeInOut(
            visible = !isEnabled,
            enter = fastVerticalExpandTransition,
            exit = fastVerticalShrinkTransition,
          ) {
            Text("Statistics are disabled")
          }
        }
      )
    }
  }
}
