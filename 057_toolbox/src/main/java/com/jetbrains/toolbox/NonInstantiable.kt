/*
 * Declares a class whose only constructor is private, so code outside it cannot create instances.
 */
package com.jetbrains.toolbox

internal class NonInstantiable
private constructor()
