/*
 * Builds the single Koin module that the application loads to wire up its dependency graph. It
 * declares no definitions of its own and only pulls in the imported modules, so loading mainModule
 * loads all of their bindings together. Those bindings resolve each other through the shared Koin
 * container, so one module can depend on types bound in another. The list carries no platform
 * condition, so platform-named modules such as macOSmodule and the Windows ones are included
 * alike, as far as this code decides.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.ea.eaModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.feedjet.feedjetModule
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
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Read-only top-level value, so every access returns the same module instance. A module that is
 * not imported and listed here never has its definitions registered through this entry point.
 */
val mainModule: Module = module {
    // includes() records these modules as children, and Koin flattens them when mainModule is
    // loaded, so a module reachable more than once is loaded once. Definitions are resolved at
    // injection time, so a module may use types bound in a module listed after it.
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
        educationalModule,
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
