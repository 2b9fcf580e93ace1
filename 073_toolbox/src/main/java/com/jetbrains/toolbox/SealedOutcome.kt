/*
 * Sealed root shared by ClearedOutcome, UnsetOutcome, StatusRecord and TargetSetting.
 */
package com.jetbrains.toolbox

sealed class SealedOutcome
