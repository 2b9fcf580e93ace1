/*
 * The constructor is private, so no code outside the class can create an instance.
 */
package com.jetbrains.toolbox

class NonInstantiableHolder private constructor()
