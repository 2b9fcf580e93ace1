/*
 * Declares a class with a private constructor, so nothing outside can instantiate it.
 */
package com.jetbrains.toolbox

class NonInstantiable private constructor()
