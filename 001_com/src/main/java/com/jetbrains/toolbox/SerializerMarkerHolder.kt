/*
 * Declares an empty class; its private constructor prevents any instantiation.
 */
package com.jetbrains.toolbox

class SerializerMarkerHolder private constructor()
