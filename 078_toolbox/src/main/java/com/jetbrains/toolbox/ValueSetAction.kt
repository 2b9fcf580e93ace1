/*
 * Wraps one string so that invoking it on a VmOptions passes that string to setHeapOption; invoke
 * and writeValue behave identically.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ValueSetAction(private val value: String) : Lambda<Unit>(1), Function1<VmOptions, Unit> {
    override fun invoke(options: VmOptions): Unit {
        this.writeValue(options)
    }

    public fun writeValue(options: VmOptions) {
        options.setHeapOption(this.value)
    }
}
