/*
 * Runs a started, never bound service that posts an ongoing low-importance notification and
 * promotes itself to a microphone-type foreground service. Callers use the companion's start and
 * stop. Start goes through ContextCompat.startForegroundService, so onStartCommand has to reach
 * startForeground promptly. Stop ends the service, and onDestroy then drops the foreground state
 * along with its notification.
 */
package expo.modules.pcmrecorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the app alive while voice chat uses the microphone, with an ongoing notification.
 */
class VoiceChiefForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Notification channels exist only from API 26; creating a channel whose id already exists
    // does not add a second one, so each start can repeat this call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Voice chat", NotificationManager.IMPORTANCE_LOW)
      )
    }
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("Voice chat is active")
      .setOngoing(true)
      .build()
    // The microphone type lets the recording go on while the app is in the background.
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    // START_NOT_STICKY: if the system kills the process, the service is not recreated until
    // something calls start again.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "voice_chat"
    private const val NOTIFICATION_ID = 1

    fun start(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, VoiceChiefForegroundService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, VoiceChiefForegroundService::class.java))
    }
  }
}
