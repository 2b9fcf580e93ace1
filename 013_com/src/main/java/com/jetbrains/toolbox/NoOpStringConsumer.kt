package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object NoOpStringConsumer : Lambda<Unit>(1), Function1<String, Unit> {
    override operator fun invoke(s: String) {
        // Accepts the value and deliberately ignores it.
    }
}
