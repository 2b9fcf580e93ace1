/*
 * Stateless singleton outcome; as an object, its equality is identity.
 */
package com.jetbrains.toolbox

object UnsetOutcome : SealedOutcome()
