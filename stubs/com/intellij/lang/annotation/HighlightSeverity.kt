// Stand-in for the IDE platform (host): ordered highlight severities.
package com.intellij.lang.annotation

class HighlightSeverity(val name: String, private val value: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity) = value.compareTo(other.value)

  companion object {
    val ERROR = HighlightSeverity("ERROR", 400)
    val WARNING = HighlightSeverity("WARNING", 300)
    val WEAK_WARNING = HighlightSeverity("WEAK_WARNING", 200)
    val INFORMATION = HighlightSeverity("INFORMATION", 10)
  }
}
