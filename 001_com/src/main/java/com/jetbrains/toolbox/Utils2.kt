/*
 * Declares Utils2 with only a private constructor, so outside code cannot instantiate it.
 */
package com.jetbrains.toolbox

class Utils2 private constructor()
