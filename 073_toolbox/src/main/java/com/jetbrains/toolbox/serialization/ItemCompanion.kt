package com.jetbrains.toolbox.serialization

/**
 * Declares a class whose only constructor is private, so other code cannot create instances.
 */
class ItemCompanion private constructor()
