/*
 * Declares a class that has only a private constructor, so nothing outside it can create
 * instances.
 */
package com.jetbrains.toolbox

@Suppress("UtilityClassWithPublicConstructor")
class NonInstantiable2 private constructor()
