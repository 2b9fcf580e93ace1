/*
 * Builds a ProxySearch whose strategy order depends on the OS: GNOME, KDE, environment and Firefox
 * settings on Linux, and Windows, Firefox and Java settings on Windows. OS_DEFAULT comes last.
 */
package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.ProxySearch.Strategy

internal object ProxySearchFactory : () -> ProxySearch {

    override operator fun invoke(): ProxySearch {
        val strategyFlag = AppFlags.strategyFlag()
        return ProxySearch().apply {
            if (AppEnvironment.instance.isLinux) {
                addStrategy(Strategy.GNOME)
                addStrategy(Strategy.KDE)
                addStrategy(Strategy.ENV_VAR)
                addStrategy(Strategy.FIREFOX)
                // A non-zero flag returns here and leaves OS_DEFAULT out; with zero, the search
                // continues to the Windows check and then to OS_DEFAULT.
                if (strategyFlag != 0) {
                    return this
                }
            }
            if (AppEnvironment.instance.isWindows) {
                addStrategy(Strategy.WIN)
                addStrategy(Strategy.FIREFOX)
                addStrategy(Strategy.JAVA)
                if (strategyFlag != 0) {
                    return this
                }
            }
            addStrategy(Strategy.OS_DEFAULT)
        }
    }
}
