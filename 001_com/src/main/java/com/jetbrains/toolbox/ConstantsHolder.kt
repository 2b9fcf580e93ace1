/*
 * Declares an empty class whose only constructor is private, so no code outside it can create
 * instances.
 */
package com.jetbrains.toolbox

class ConstantsHolder private constructor()
