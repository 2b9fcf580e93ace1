/*
 * Registers the widget's "Browse tools" onboarding action and keeps it registered until the
 * calling scope is cancelled, and supplies the renderer that draws it as a button opening the
 * tools view.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.widget.components.WidgetOnboardingActionButton
import com.jetbrains.toolbox.ui.widget.registry.WellKnownOnboardingActionIds
import com.jetbrains.toolbox.ui.widget.registry.WidgetOnboardingActionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionScope
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/** Registers [BrowseToolsOnboardingRenderer] for as long as this scope lives. */
fun CoroutineScope.registerBrowseToolsOnboardingAction() {
  launch(CoroutineName("browse-tools-onboarding-registration")) {
    val entity = change {
      WidgetOnboardingActionEntity.register(this, WellKnownOnboardingActionIds.browseTools, 10, BrowseToolsOnboardingRenderer)
    }
    useEntity(entity) {
      // awaitCancellation never returns normally, so this block, and with it the registration held
      // by useEntity, lasts until this coroutine's scope is cancelled.
      awaitCancellation()
    }
  }
}

/** The widget's onboarding button that opens the tools view. */
internal object BrowseToolsOnboardingRenderer : WidgetOnboardingActionRenderer {
  @Composable
  override fun WidgetOnboardingActionScope.render() {
    // Read during composition, so the label follows the current localisation.
    val i18n = LocalI18n.current
    // The callback is remembered and dispatches the navigateToTools action when the button is
    // clicked.
    WidgetOnboardingActionButton(onClick = rememberActionCallback(UIActions.navigateToTools)) {
      Text(i18n.tr("Browse tools"))
    }
  }
}
