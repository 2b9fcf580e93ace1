/*
 * Declares an internal class with no members that cannot be instantiated.
 */
package com.jetbrains.toolbox

internal class EmptyHolderThree private constructor()
