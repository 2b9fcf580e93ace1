/*
 * Declares a class with only a private constructor and no members.
 */
package com.jetbrains.toolbox

class NoInstances private constructor()
