/*
 * A class with a private constructor, so no outside code can create instances.
 */
package com.jetbrains.toolbox

class PrivateConstructorHolder private constructor()
