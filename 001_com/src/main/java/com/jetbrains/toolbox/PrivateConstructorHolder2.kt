/*
 * Class with only a private constructor, so no outside instantiation.
 */
package com.jetbrains.toolbox

public class PrivateConstructorHolder2 {
  private constructor()
}
