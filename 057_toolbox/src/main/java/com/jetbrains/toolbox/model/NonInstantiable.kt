/*
 * Declares an empty class whose private constructor blocks creating it anywhere else.
 */
package com.jetbrains.toolbox.model

internal class NonInstantiable private constructor()
