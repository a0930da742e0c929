// Stand-in for the IDE platform (host): threading annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresBackgroundThread
annotation class RequiresReadLock
