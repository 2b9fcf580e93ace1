/*
 * Turns CoroutineLauncher.launch into a function value: the launcher is the bound receiver, and
 * invoke casts it back and forwards the lambda.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.CoroutineLauncher
import kotlin.jvm.internal.FunctionReference

internal class LaunchReference(launcher: CoroutineLauncher) : FunctionReference(1, launcher),
    (() -> Unit) -> Unit {
    override fun invoke(p1: () -> Unit) {
        (receiver as CoroutineLauncher).launch(p1)
    }
}
