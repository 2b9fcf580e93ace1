/*
 * Builds a ProxySearch whose strategy list depends on the operating system and on
 * Environment.name. On Linux or Windows, platform-specific strategies are added first, and the
 * list ends there when Environment.name is non-null. In every other case, OS_DEFAULT is appended
 * last.
 */
package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.ProxySearch.Strategy

internal object ProxySearchFactory : Function0<ProxySearch?> {
    override fun invoke(): ProxySearch {
        val name = Environment.name
        return ProxySearch().apply {
            if (OperatingSystem.isLinux()) {
                addStrategy(Strategy.GNOME)
                addStrategy(Strategy.KDE)
                addStrategy(Strategy.ENV_VAR)
                addStrategy(Strategy.FIREFOX)
                // return@apply leaves only the apply block, so the configured ProxySearch is still
                // returned.
                if (name != null) return@apply
            }
            if (OperatingSystem.isWindows()) {
                addStrategy(Strategy.WIN)
                addStrategy(Strategy.FIREFOX)
                addStrategy(Strategy.JAVA)
                if (name != null) return@apply
            }
            addStrategy(Strategy.OS_DEFAULT)
        }
    }
}
