/*
 * Declares an empty class whose private constructor stops other code from instantiating it.
 */
package com.jetbrains.toolbox.serialization

class Utils private constructor()
