// Stand-in for the IDE platform (host): promises.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

typealias Promise<T> = CompletableFuture<T>

object Promises {
  fun await(promise: Promise<*>) {
    promise.get()
  }
}
