/*
 * Declares a class that only its own code can instantiate.
 */
package com.jetbrains.toolbox

class DefaultCtorHolder private constructor()
