/*
 * Registers the package extractors as Koin singletons, choosing which ones by the operating
 * system. Every extractor is bound to PackageExtractor so it can be resolved through that common
 * type. All of them except the Unix tar.gz one are wrapped in StrippingExtractor. On Windows, a
 * 7-Zip locator is also registered as SevenZipLocator.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val packageExtractorsModule = module {
    // Registered on every OS. The named qualifier keeps this StrippingExtractor singleton apart
    // from the other StrippingExtractor definitions, which would otherwise collide on the same
    // type.
    single<StrippingExtractor>(named<ZipExtractor>()) { StrippingExtractor(ZipExtractor()) } bind PackageExtractor::class

    // These OS checks run while the module is being declared, so they fix which definitions exist.
    if (Os.isUnix) {
        single<UnixTarGzExtractor> { UnixTarGzExtractor(get<ShellEnvironment>(), get<ProcessRunner>()) } bind PackageExtractor::class
    }

    if (Os.isWindows) {
        single<NearExecutable7zLocator> {
            NearExecutable7zLocator(get<WellKnownPaths>().applicationDir.toNioPath())
        } bind SevenZipLocator::class

        single<StrippingExtractor>(named<Windows7zExtractor>()) {
            StrippingExtractor(Windows7zExtractor(get<FileSystem>(), get<ProcessRunner>(), get<WellKnownPaths>()))
        } bind PackageExtractor::class

        single<StrippingExtractor>(named<WindowsToolboxWpfExtractor>()) {
            StrippingExtractor(WindowsToolboxWpfExtractor(get<ProcessRunner>()))
        } bind PackageExtractor::class

        single<StrippingExtractor>(named<NsisElectronExtractor>()) {
            StrippingExtractor(NsisElectronExtractor(get<FileSystem>(), get<ProcessRunner>(), get<WellKnownPaths>()))
        } bind PackageExtractor::class
    }

    if (Os.isMac) {
        single<StrippingExtractor>(named<MacOsDmgExtractor>()) {
            StrippingExtractor(MacOsDmgExtractor(MacDiskImageCli(get<ProcessRunner>(), get<ShellEnvironment>()), get<FileUtils>()))
        } bind PackageExtractor::class
    }
}
