/*
 * Koin module that provides one shared PersistentDaemonFailureReporter for injection.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

import org.koin.core.module.Module
import org.koin.dsl.module

val daemonDiagModule: Module = module {
  single { PersistentDaemonFailureReporter() }
}
