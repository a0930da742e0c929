// Stand-in for the IDE platform (host): XML string helpers.
package com.intellij.xml.util

object XmlStringUtil {
  fun stripHtml(text: String) = text.replace(Regex("<[^>]*>"), "")
}
