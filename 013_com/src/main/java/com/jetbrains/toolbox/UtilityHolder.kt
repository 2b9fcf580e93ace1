/*
 * Declares a class with an empty companion object and no state.
 */
package com.jetbrains.toolbox

class UtilityHolder {
    companion object 
}
