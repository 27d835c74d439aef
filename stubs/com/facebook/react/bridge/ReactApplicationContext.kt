// Stand-in for React Native's ReactApplicationContext, whose package the registry here does not
// serve: the provider uses only what ContextWrapper gives.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/**
 * React Native's version extends ReactContext and wraps the application context of base instead.
 */
open class ReactApplicationContext(base: Context) : ContextWrapper(base)
