package com.jetbrains.toolbox.enterprise

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.QualifierValue

/**
 * Koin qualifier of the two machine config files (the administrator's and the user's).
 */
enum class TbeConfigType : Qualifier {
  ADMIN,
  USER;

  override val value: QualifierValue get() = name
}
