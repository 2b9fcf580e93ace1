/*
 * An error type extending Throwable directly, so catch clauses for Exception miss it.
 */
package com.jetbrains.toolbox

class ToolboxError(message: String) : Throwable(message)
