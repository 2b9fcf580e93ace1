/*
 * A mutable Boolean holder, false by default, whose value can be changed after construction.
 */
package com.jetbrains.toolbox

public data class Flag public constructor(public var flag: Boolean = false)
