package com.jetbrains.toolbox.accounts
