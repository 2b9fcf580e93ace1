/*
 * Gathers the application's dependency-injection modules into one Koin module, mainModule, which
 * declares no definitions of its own and only includes the feature modules. Loading mainModule
 * into Koin also loads every module it includes, so whatever starts Koin needs to pass only this
 * one module.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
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
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.fleet.projectFleetModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.space.projectSpaceModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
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
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.webserver.webserverModule
import org.koin.dsl.module

/**
 * Here are all modules used for dependency injection, every module can have one or more dependencies and every module needs to be registered here!
 */
val mainModule = module {
    // Lists 38 modules, including Windows-, macOS- and desktop-file-specific ones, with no
    // platform check at this level. Koin builds an instance when it is first requested, so a
    // module may depend on one listed later in this list. Resolving a type whose module is left
    // out here fails with a missing-definition error at the point of request, not when mainModule
    // is loaded. Importing a module value above does nothing by itself until it also appears in
    // this call.
    includes(
        accountsModule,
        accountsJbaModule,
        accountsEnterpriseModule,
        accountsSpaceModule,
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
        projectModule,
        projectFleetModule,
        projectIntellijModule,
        projectSpaceModule,
        projectVisualStudioModule,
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
        themeModule,
        webserverModule
    )

}
