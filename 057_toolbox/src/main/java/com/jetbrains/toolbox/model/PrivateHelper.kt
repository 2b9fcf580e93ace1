/*
 * Declares a class with a private constructor and no members.
 */
package com.jetbrains.toolbox.model

class PrivateHelper private constructor() {

}
