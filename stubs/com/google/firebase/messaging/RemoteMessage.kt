// Stand-in for the push service's client library: a delivered message.
package com.google.firebase.messaging

/**
 * The library's RemoteMessage is built from a Bundle, not a map.
 */
class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
