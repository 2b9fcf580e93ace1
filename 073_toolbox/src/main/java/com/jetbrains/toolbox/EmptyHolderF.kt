package com.jetbrains.toolbox

/**
 * Has no members; the private constructor prevents outside instantiation.
 */
class EmptyHolderF private constructor()
