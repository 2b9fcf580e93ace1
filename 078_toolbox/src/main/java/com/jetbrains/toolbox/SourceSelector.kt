/*
 * Picks a scanner based on the current platform and returns the product descriptors it finds in
 * the configured directories.
 */
package com.jetbrains.toolbox

import kotlin.b.sU

open class SourceSelector(private val source: Config) {
    open fun selectPlatforms(): List<ProductDescriptor> {
        val directories = source.directories()
        // The checks run in order (Windows, then macOS, then Linux), so the first match decides
        // the scanner.
        return if (PlatformInfo.instance.isWindows()) {
            InstallationScanner().scan(directories)
        } else {
            if (PlatformInfo.instance.isMac()) {
                DirectoryTreeScanner().scan(directories)
            } else {
                if (PlatformInfo.instance.isLinux()) {
                    FileListProcessor().scan(directories)
                } else {
                    // This branch is taken when none of the three platform checks match.
                    sU.a()
                }
            }
        }
    }
}
