/*
 * Empty class whose only constructor is private, so nothing outside can construct it.
 */
package com.jetbrains.toolbox.serialization

class Companion private constructor()
