/*
 * Supplies JsonIgnoreUnknownKeys as an ordinary object instance whose equality, hashing and text
 * depend only on the annotation type, since no members are compared.
 */
package com.jetbrains.toolbox.feature.academy.client;

import java.lang.annotation.Annotation;

import kotlinx.serialization.json.JsonIgnoreUnknownKeys;

public final class SyllabusItemDto$SyllabusItemContainer$$serializer$annotationImpl$kotlinx_serialization_json_JsonIgnoreUnknownKeys$0
    implements JsonIgnoreUnknownKeys {
  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof JsonIgnoreUnknownKeys)) return false;

    return true;
  }

  @Override
  public final int hashCode() {
    // The annotation contract sums member hashes, so zero members give 0, which also agrees with
    // equals.
    return 0;
  }

  @Override
  public final String toString() {
    return "@kotlinx.serialization.json.JsonIgnoreUnknownKeys()";
  }

  @Override
  public final Class<? extends Annotation> annotationType() {
    return JsonIgnoreUnknownKeys.class;
  }
}
