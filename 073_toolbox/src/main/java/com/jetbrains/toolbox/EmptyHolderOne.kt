/*
 * A public class with no members whose private constructor stops outside code from creating
 * instances.
 */
package com.jetbrains.toolbox

public class EmptyHolderOne private constructor()
