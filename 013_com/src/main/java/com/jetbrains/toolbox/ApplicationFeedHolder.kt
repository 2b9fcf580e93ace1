/*
 * Empty class whose only member is an unnamed companion object.
 */
package com.jetbrains.toolbox

class ApplicationFeedHolder{
    companion object
}
