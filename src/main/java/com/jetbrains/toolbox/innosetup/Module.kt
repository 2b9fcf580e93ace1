package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ExternalInstaller
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Tools packaged as Inno Setup installers: installed and uninstalled by running their own setup
 * programs (which log into the app's log directory), and marked with an extension so the app
 * knows to uninstall them that way.
 */
val innoSetupModule = module {
  single { InnoSetupInstaller(get(), get(), get<Path>(named("log-dir"))) } bind ExternalInstaller::class
  single { InnoSetupUninstaller(get(), get(), get<Path>(named("log-dir"))) } bind ExternalUninstaller::class
  single { InnoSetupToolExtensionAdder() } bind ToolPostInstaller::class
  factory { InnoSetupToolExtensionRegistrar() } bind ExtensionRegistrar::class
}
