/*
 * Declares a class whose only constructor is private.
 */
package com.jetbrains.toolbox

class SyntheticCtorHolder private constructor()
