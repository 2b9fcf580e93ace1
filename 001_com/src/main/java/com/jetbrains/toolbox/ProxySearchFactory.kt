package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch

/**
 * Creates instances of [ProxySearch] configured to inspect the system settings of the current platform.
 */
private object ProxySearchFactory : () -> ProxySearch {

  override fun invoke(): ProxySearch {
    val search = ProxySearch()

    // Add most relevant strategies according to current platform
    if (Settings.instance.isLinuxOs()) {
      search.addStrategy(ProxySearch.Strategy.GNOME)
      search.addStrategy(ProxySearch.Strategy.KDE)
      search.addStrategy(ProxySearch.Strategy.ENV_VAR)
      search.addStrategy(ProxySearch.Strategy.FIREFOX)
      return search
    }
    if (Settings.instance.isWindowsOs()) {
      search.addStrategy(ProxySearch.Strategy.WIN)
      search.addStrategy(ProxySearch.Strategy.FIREFOX)
      search.addStrategy(ProxySearch.Strategy.JAVA)
      return search
    }
    // Fallback for any other platform
    search.addStrategy(ProxySearch.Strategy.OS_DEFAULT)

    return search
  }
}
