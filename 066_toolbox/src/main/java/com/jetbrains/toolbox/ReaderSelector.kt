/*
 * Asks the CacheManager for its items and hands them to a scanner chosen for the current OS, built
 * with the given ActionContext. When none of the Windows, Mac or Linux checks match, it returns
 * pM.a().
 */
package com.jetbrains.toolbox

import kotlin.b.pM

open class ReaderSelector(private val source: CacheManager) {
    open fun buildReaders(locals: ActionContext): List<InstalledItem> {
        val itemFilterIsInstance =
            source.a()
        return when {
            // The checks run in this order, so the first OS test that matches decides the scanner.
            OsType.isWindows() -> ScanInstallations(locals).a(itemFilterIsInstance)
            OsType.isMac() -> CacheCleaner(locals).a(itemFilterIsInstance)
            OsType.isLinux() -> CacheLocator(locals).a(itemFilterIsInstance)
            else -> pM.a()
        }
    }
}
