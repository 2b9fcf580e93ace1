/*
 * Declares an empty class whose private constructor stops other code from instantiating it.
 */
package com.jetbrains.toolbox.serialization

class Helpers private constructor()
