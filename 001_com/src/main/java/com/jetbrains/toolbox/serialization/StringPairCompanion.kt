package com.jetbrains.toolbox.serialization

/**
 * Companion holder for [StringPair]; it declares no members.
 */
class StringPairCompanion private constructor()
