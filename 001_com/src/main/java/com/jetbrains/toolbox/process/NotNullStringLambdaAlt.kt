/*
 * A string consumer that ignores its argument, shared through one static instance.
 */
package com.jetbrains.toolbox.process

internal class NotNullStringLambdaAlt : (String) -> Unit {
    // Ignores the value
    override fun invoke(argName: String) {
    }

    companion object {
        @JvmField
        val instance = NotNullStringLambdaAlt()
    }
}
