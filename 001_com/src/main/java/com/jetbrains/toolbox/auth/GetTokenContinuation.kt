package com.jetbrains.toolbox.auth
