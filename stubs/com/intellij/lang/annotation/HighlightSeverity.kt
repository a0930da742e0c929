// Stand-in for the IDE platform (host): ordered highlight severities.
package com.intellij.lang.annotation

class HighlightSeverity(private val value: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity) = value.compareTo(other.value)

  companion object {
    val ERROR = HighlightSeverity(400)
    val WARNING = HighlightSeverity(300)
    val WEAK_WARNING = HighlightSeverity(200)
    val INFORMATION = HighlightSeverity(10)
  }
}
