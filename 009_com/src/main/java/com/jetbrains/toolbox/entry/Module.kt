/*
 * Builds the root Koin dependency module by gathering the app's feature modules into one value.
 * Nothing is declared here directly: each listed module carries its own definitions, and
 * mainModule only merges them so that startup code can hand a single module to Koin. To add a
 * feature, import its module and list it in includes. A module left out is not loaded through this
 * root, so its definitions cannot be resolved from it.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
import com.jetbrains.toolbox.additionalInstallStep.additionalInstallStepModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.webserver.webserverModule
import org.koin.dsl.module

/**
 * As a top-level val, it is built once when the file's class is initialized, and every caller
 * shares that one instance.
 */
val mainModule = module {
  includes(
    accountsModule,
    accountsJbaModule,
    accountsEnterpriseModule,
    accountsSpaceModule,
    additionalInstallStepModule,
    coreModule,
    dotDesktopFilesModule,
    enterpriseModule,
    feedjetModule,
    fileAssociationsWindowsModule,
    fleetModule,
    intellijModule,
    interopModule,
    macOSmodule,
    networkModule,
    protocolHandlerModule,
    sharedStateModule,
    shellModule,
    toolsModule,
    viewModelModule,
    registrationWindowsModule,
    resharperModule,
    shortcutsWindowsModule,
    webserverModule
  )
}
