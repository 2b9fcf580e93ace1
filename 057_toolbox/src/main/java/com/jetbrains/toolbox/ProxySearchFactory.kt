/*
 * Builds a ProxySearch whose strategies depend on the operating system reported by
 * Settings.instance.
 */
package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.ProxySearch.Strategy
import kotlin.jvm.internal.Lambda

internal object ProxySearchFactory : Lambda<ProxySearch>(0), Function0<ProxySearch> {

    override operator fun invoke(): ProxySearch {
        return ProxySearch().also { proxySearch ->
            if (Settings.instance.isLinux()) {
                // ProxySearch consults strategies in the order added, so desktop settings come
                // before environment variables and Firefox.
                proxySearch.addStrategy(Strategy.GNOME)
                proxySearch.addStrategy(Strategy.KDE)
                proxySearch.addStrategy(Strategy.ENV_VAR)
                proxySearch.addStrategy(Strategy.FIREFOX)
            } else if (Settings.instance.isWindows()) {
                proxySearch.addStrategy(Strategy.WIN)
                proxySearch.addStrategy(Strategy.FIREFOX)
                proxySearch.addStrategy(Strategy.JAVA)
            } else {
                proxySearch.addStrategy(Strategy.OS_DEFAULT)
            }
        }
    }

}
