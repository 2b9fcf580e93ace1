package com.jetbrains.toolbox.ui.common

import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** At start, puts the rhizome page (drawn by KitchenSinkRhizomeRenderer) into the kitchen sink as a tab. */
class CommonRhizomeWorker(scope: CoroutineScope) {
  init {
    scope.launch {
      change { KitchenSinkTabEntity.create("Rhizome", KitchenSinkRhizomeContentEntity.getOrCreate()) }
    }
  }
}
