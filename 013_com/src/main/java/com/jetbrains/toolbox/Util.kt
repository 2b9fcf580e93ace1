/*
 * Has no members, and the private constructor keeps it from being instantiated.
 */
package com.jetbrains.toolbox

class Util private constructor() {
    companion object {

    }
}
