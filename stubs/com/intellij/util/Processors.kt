// Stand-in for the IDE platform (host): processors.
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}

object Processors {
  fun <T> cancelableCollectProcessor(collection: MutableCollection<T>) = Processor<T> { collection.add(it); true }
}
