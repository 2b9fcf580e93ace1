/*
 * Keeps a remote-dev onboarding action registered while a boolean flow reports true, by creating
 * its entity in a kernel change and holding it through useEntity until a newer flow value cancels
 * that block. A separate helper hands an action perform to the default performer, but only when it
 * is enabled.
 */
package com.jetbrains.toolbox.platform.plugins.ui.widget

import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.ui.widget.registry.WellKnownOnboardingActionIds
import com.jetbrains.toolbox.ui.widget.registry.WidgetOnboardingActionEntity
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Registers [RemoteDevOnboardingRenderer] while [gatewayEnabled] is true and unregisters it
 * once it turns false.
 */
fun CoroutineScope.registerRemoteDevOnboardingAction(gatewayEnabled: Flow<Boolean>) {
  launch(CoroutineName("remote-dev-onboarding-registration")) {
    // distinctUntilChanged stops a repeated true from cancelling and re-registering; collectLatest
    // cancels the running block on each new value, so a false ends the previous block's useEntity
    // scope and then simply returns.
    gatewayEnabled.distinctUntilChanged().collectLatest { enabled ->
      if (!enabled) return@collectLatest
      // Registration happens inside a change block, which passes its receiver as the first
      // argument.
      val entity = change {
        WidgetOnboardingActionEntity.register(
          this,
          WellKnownOnboardingActionIds.remoteDev,
          20,
          RemoteDevOnboardingRenderer,
        )
      }
      // Keeps the entity alive until the next value cancels this block.
      useEntity(entity) {
        awaitCancellation()
      }
    }
  }
}

/**
 * A null perform, or any variant other than Enabled, is ignored without error.
 */
internal fun performIfEnabled(perform: ActionPerform?, scope: CoroutineScope, context: ActionContext) {
  if (perform is ActionPerform.Enabled) {
    ActionPerformer.Default.perform(perform, scope, context)
  }
}
