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
 * Tools shipped as Inno Setup installers: installing and uninstalling them through the installer
 * (its logs under the log directory), the tool extension that marks them, and its serializer.
 */
val innoSetupModule = module {
  single<ExternalInstaller>(named("innosetup")) { InnoSetupInstaller(get(), get(), get<Path>(named("log-dir"))) }
  single<ExternalUninstaller>(named("innosetup")) { InnoSetupUninstaller(get(), get(), get<Path>(named("log-dir"))) }
  single(named("innosetup")) { InnoSetupToolExtensionAdder() } bind ToolPostInstaller::class
  single(named("innosetup")) { InnoSetupToolExtensionRegistrar() } bind ExtensionRegistrar::class
}
