// Stand-in for the IDE platform (host): the project's message bus.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Unlike the platform's Topic, this one carries no listener class or broadcast direction.
 */
class Topic<L : Any>

class MessageBus {
  internal val subscriptions = CopyOnWriteArrayList<Triple<MessageBusConnection, Topic<*>, Any>>()

  fun connect() = MessageBusConnection(this)

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> publish(topic: Topic<L>, event: (L) -> Unit) {
    for ((_, subscribed, handler) in subscriptions) if (subscribed === topic) event(handler as L)
  }
}

class MessageBusConnection(private val bus: MessageBus) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    bus.subscriptions += Triple(this, topic, handler)
  }

  fun disconnect() {
    bus.subscriptions.removeIf { it.first === this }
  }
}
