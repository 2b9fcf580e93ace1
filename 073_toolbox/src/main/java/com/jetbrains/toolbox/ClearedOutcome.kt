/*
 * Singleton SealedOutcome with no data, compared by identity or is.
 */
package com.jetbrains.toolbox

object ClearedOutcome : SealedOutcome()
