package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FrontendWindowEmbeddedWorker(frontendWindowWorkerLazy: Lazy<FrontendWindowWorker>, scope: CoroutineScope) {
  init {
    scope.launch {
      // wait until at least one frontend dialog exists before starting the window worker
      query { FrontendDialogEntity.all().isNotEmpty() }.first { it }

      // The lazy is only forced here, so the worker is never built before a dialog exists.
      val frontendUiWorker = frontendWindowWorkerLazy.value

      frontendUiWorker.workerLoop()
    }
  }
}
