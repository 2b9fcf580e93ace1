/*
 * Returns SingleFieldSerializer as the serializer for Description.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

public object SerializerHolder2 {
  public fun serializer(): Gj<Description> = SingleFieldSerializer

}
