// Stand-in for the IDE platform (host): service lookup. Application services are Kotlin objects here.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

suspend inline fun <reified T : Any> serviceAsync(): T = T::class.java.getField("INSTANCE").get(null) as T

suspend inline fun <reified T : Any> Project.serviceAsync(): T = getService(T::class.java)
