/*
 * Calls the navigator's back on every invocation; the Unit argument carries no data and is
 * ignored.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ui.navigation.NavigatorImpl

internal class BackNavigationHandler(
    private val navigator: NavigatorImpl
) : suspend (Unit) -> Unit {
    override suspend operator fun invoke(unit: Unit) {
        navigator.back()
    }
}
