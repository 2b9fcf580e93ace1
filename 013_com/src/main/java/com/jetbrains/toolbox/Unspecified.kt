/*
 * Declares a singleton subtype of SealedBase with no members.
 */
package com.jetbrains.toolbox

object Unspecified : SealedBase()
