package com.jetbrains.toolbox

/**
 * Memberless class whose private constructor blocks instantiation from outside it.
 */
class EmptyHolderE private constructor()
