/*
 * Declares a class with no members that outside code cannot instantiate.
 */
package com.jetbrains.toolbox

class FactoryHelpers private constructor()
