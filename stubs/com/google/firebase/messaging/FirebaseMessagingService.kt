// Stand-in for the push service's client library, not served here: it reaches no server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /**
     * The library has no such callback; its token callback is onNewToken.
     */
    open fun onRegistered(installationId: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
