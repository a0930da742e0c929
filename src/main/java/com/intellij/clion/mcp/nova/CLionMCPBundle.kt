/*
 * Looks up the plug-in's localized messages by key in the messages.CLionMCPBundle resource bundle
 * and fills in any parameters.
 */
package com.intellij.clion.mcp.nova

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CLionMCPBundle"

internal object CLionMCPBundle : DynamicBundle(BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
