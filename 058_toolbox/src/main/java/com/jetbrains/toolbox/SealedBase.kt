/*
 * Declares an empty sealed base class; any subclass must share its package and module.
 */
package com.jetbrains.toolbox

sealed class SealedBase
