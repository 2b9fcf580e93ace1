package com.jetbrains.toolbox.serialization

/**
 * Declares a class with only a private constructor, so other code cannot instantiate it.
 */
class SerializerMarkerHolder private constructor()
