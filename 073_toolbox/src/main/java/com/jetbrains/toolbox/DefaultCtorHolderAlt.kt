/*
 * Declares a class whose private constructor blocks outside instantiation.
 */
package com.jetbrains.toolbox

class DefaultCtorHolderAlt private constructor()
