/*
 * A singleton SealedBase subtype with no state or members of its own.
 */
package com.jetbrains.toolbox

object EmptyState : SealedBase()
