package com.jetbrains.toolbox.intellij

/**
 * Picks a random port in 17563..32123.
 */
@Suppress("FunctionName")
internal object RandomPortPicker : () -> Int {
    /**
     * Both ends are inclusive, and every result also passes PortInRange.
     */
    override fun invoke(): Int = (17563..32123).random()
}
