/*
 * Declares a class with no members that cannot be constructed outside itself.
 */
package com.jetbrains.toolbox

class UtilityHolder private constructor()
