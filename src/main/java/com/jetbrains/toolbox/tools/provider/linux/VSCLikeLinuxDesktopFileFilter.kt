/*
 * Accepts a parsed .desktop entry only when StartupWMClass exists and begins with "code", ignoring
 * case.
 */
package com.jetbrains.toolbox.tools.provider.linux

class VSCLikeLinuxDesktopFileFilter : LinuxDesktopFileFilter {
    override fun predicate(parsedFile: Map<String, String>): Boolean {
        return parsedFile["StartupWMClass"]?.startsWith("code", ignoreCase = true) ?: false
    }
}
