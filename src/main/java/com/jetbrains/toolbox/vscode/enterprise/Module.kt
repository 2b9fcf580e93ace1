package com.jetbrains.toolbox.vscode.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.vscode.enterprise.configuration.NonEnterpriseVscodeRemover
import com.jetbrains.toolbox.vscode.enterprise.configuration.VSCodeConfigurationStepsFactory
import com.jetbrains.toolbox.vscode.enterprise.configuration.reconfigurators.VsCodeLikeReconfigurator
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * VS Code and its relatives under an enterprise configuration: the steps that apply the
 * configured settings and extensions, the reconfigurator that runs them for each such tool, and
 * the refresh step that removes the installations the configuration does not allow.
 */
val vscodeEnterpriseModule = module {
  single { VSCodeConfigurationStepsFactory(get(), get(), get(), get()) }
  single(named("vscode-like")) { VsCodeLikeReconfigurator(get(), get(), get(), get()) } bind SingleToolReconfigurator::class
  single(named("vscode-like")) { NonEnterpriseVscodeRemover(get(), get(), get()) } bind ApplicationsRefreshStep::class
}
