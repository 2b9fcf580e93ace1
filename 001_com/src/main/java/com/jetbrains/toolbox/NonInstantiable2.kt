/*
 * The constructor is private and the class has no members, so it cannot be instantiated elsewhere.
 */
package com.jetbrains.toolbox

class NonInstantiable2 private  constructor()
