/*
 * Declares another empty singleton object, also with no members.
 */
package com.jetbrains.toolbox

object ReservedGroupTwo
