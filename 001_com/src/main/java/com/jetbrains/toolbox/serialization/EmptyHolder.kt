/*
 * Declares a class with a private constructor and no members.
 */
package com.jetbrains.toolbox.serialization

class EmptyHolder private constructor()
