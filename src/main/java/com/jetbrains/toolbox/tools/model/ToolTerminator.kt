package com.jetbrains.toolbox.tools.model

/**
 * This interface is used to terminate a tool.
 */
interface ToolTerminator {

    /**
     * Suspends, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun terminate(toolInstance: ToolInstance): Boolean

    /**
     * Tells whether [other] terminates for the same purpose as this terminator; by default it never does.
     */
    fun isTerminationPurposeEqual(other: ToolTerminator): Boolean = false
}
