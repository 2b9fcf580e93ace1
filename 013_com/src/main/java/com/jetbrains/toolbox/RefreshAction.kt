/*
 * Ignores its Unit argument and calls refresh on the ToolManager given at construction.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

class RefreshAction internal constructor(
    private val toolManager: ToolManager
) : Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(p1: Unit) {
        toolManager.refresh()
    }
}
