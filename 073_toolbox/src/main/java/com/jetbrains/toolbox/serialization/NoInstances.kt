/*
 * Declares a class whose private constructor blocks creation from outside it.
 */
package com.jetbrains.toolbox.serialization

class NoInstances private constructor()
