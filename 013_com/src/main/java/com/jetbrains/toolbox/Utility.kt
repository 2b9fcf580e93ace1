/*
 * Declares Utility with only a private constructor, so outside code cannot create instances.
 */
package com.jetbrains.toolbox

class Utility private constructor()
