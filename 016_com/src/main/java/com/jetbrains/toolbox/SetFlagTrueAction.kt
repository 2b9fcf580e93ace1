/*
 * When invoked, sets the a field of the given flag to true, and calling it again leaves it true.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Au
import kotlin.jvm.internal.Ax

/**
 * 设置标志位为 true 的操作
 */
internal class SetFlagTrueAction(
    private val installer: PackageInstaller,
    private val context: Ax,
    private val items: List<*>,
    private val owner: AppSettingsKeys,
    private val flag: Au
) : () -> Unit {
    override fun invoke() {
        setFlag()
    }

    fun setFlag() {
        flag.a = true
    }
}
