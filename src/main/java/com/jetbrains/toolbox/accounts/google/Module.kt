package com.jetbrains.toolbox.accounts.google

import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import org.koin.dsl.module

/**
 * The Google account provider; Google sign-in is a stand-in that never signs anyone in.
 */
val googleAccountModule = module {
  single<GoogleAccountProvider> { GoogleSignInStandIn() }
}
