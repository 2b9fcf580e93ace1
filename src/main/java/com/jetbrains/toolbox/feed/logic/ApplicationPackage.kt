package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType

/** A package is valid unless its type is one the feed did not know. */
fun ApplicationPackage.isValid() = type != ApplicationPackageType.Unknown
