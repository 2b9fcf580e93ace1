/*
 * Builds default config, system, plugins and logs directories for an IntelliJ product. Each is the
 * product's vendor/data-directory fragment placed under a well-known per-user base directory. The
 * plugins and logs layouts vary by operating system. Every method returns null when the fragment
 * cannot be built.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import okio.Path

class IntelliJDefaultDirectoryProviderImpl(
    private val wellKnownPaths: WellKnownPaths,
    private val osType: Os
) : IntelliJDefaultDirectoryProvider {

    override fun config(productInfo: IntelliJProductInfo): Path? {
        return productInfo.getPathFragment()?.let { wellKnownPaths.configHome.resolve(it) }

    }

    override fun system(productInfo: IntelliJProductInfo): Path? {
        return productInfo.getPathFragment()?.let { wellKnownPaths.cacheHome.resolve(it) }
    }

    override fun plugins(productInfo: IntelliJProductInfo): Path? {
        return productInfo.getPathFragment()?.let {
            when (osType) {
                // With vendor V and data directory D, this gives dataHome/V/D/plugins on Mac and
                // Windows, but dataHome/V/D on Linux.
                Os.Mac, Os.Windows -> wellKnownPaths.dataHome.resolve(it).resolve("plugins")
                Os.Linux -> wellKnownPaths.dataHome.resolve(it)
            }
        }
    }

    override fun logs(productInfo: IntelliJProductInfo): Path? {
        return productInfo.getPathFragment()?.let {
            when (osType) {
                Os.Mac -> wellKnownPaths.logsHome.resolve(it)
                // On Linux and Windows, logs go into an extra "log" subdirectory, for example
                // logsHome/V/D/log.
                Os.Linux, Os.Windows -> wellKnownPaths.logsHome.resolve(it).resolve("log")
            }
        }
    }
}
