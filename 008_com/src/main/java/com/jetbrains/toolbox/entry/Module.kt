/*
 * Builds the root Koin module, which declares no definitions of its own and only gathers the
 * modules listed in it. Loading this one module therefore brings in every definition those modules
 * supply. A module that is not added to this list is not reached through mainModule.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
import com.jetbrains.toolbox.additionalInstallStep.additionalInstallStepModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.ea.eaModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.spaceDesktop.spaceDesktopModule
import com.jetbrains.toolbox.webserver.webserverModule
import org.koin.dsl.module

/**
 * A top-level value, so callers need only this single module rather than the whole list. The block
 * holds nothing but the includes call below.
 */
val mainModule = module {
    // Every listed module is included unconditionally. Nothing here checks the operating system or
    // any setting, so modules whose names point to one platform are still part of this list on
    // every platform. Removing an entry drops all definitions that module supplies.
    includes(
        accountsModule,
        accountsJbaModule,
        accountsEnterpriseModule,
        accountsSpaceModule,
        additionalInstallStepModule,
        coreModule,
        diskUsageModule,
        dotDesktopFilesModule,
        dummyEnvironmentDescriptorModule,
        eaModule,
        enterpriseModule,
        feedjetModule,
        feedModule,
        fileAssociationsWindowsModule,
        fleetCoreModule,
        fleetModule,
        intellijModule,
        interopModule,
        jbClientModule,
        macOSmodule,
        networkModule,
        packageExtractorsModule,
        protocolHandlerModule,
        settingsModule,
        sharedStateModule,
        shellModule,
        toolsModule,
        viewModelModule,
        registrationWindowsModule,
        resharperModule,
        shortcutsWindowsModule,
        spaceDesktopModule,
        webserverModule
    )
}
