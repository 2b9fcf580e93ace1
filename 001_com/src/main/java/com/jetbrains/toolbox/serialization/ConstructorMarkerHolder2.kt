/*
 * A class whose only constructor is private, so other code cannot instantiate it.
 */
package com.jetbrains.toolbox.serialization

class ConstructorMarkerHolder2 private constructor()
