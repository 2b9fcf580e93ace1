package com.jetbrains.toolbox.intellij

/**
 * Whether the port lies within 8192..63333.
 */
@Suppress("FunctionName")
internal object PortInRange : (Int) -> Boolean {
    /**
     * Both ends are inclusive, so 8192 and 63333 are accepted.
     */
    override fun invoke(port: Int): Boolean = port in 8192..63333
}
