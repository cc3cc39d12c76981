/*
 * Foreground service that keeps a silent status notification, posts per-chat message notifications
 * and drives the incoming-call notification with its own ringtone and vibration. In onCreate it
 * registers callbacks on RelayHub and CallManager, which then push connection state, incoming
 * messages, call UI and call activity into this instance. onDestroy clears those same callbacks,
 * so the hub and call manager stop calling into a destroyed service. The static live reference
 * lets the companion reach the per-chat history in recent. The ringtone reference is held in the
 * companion, so startRinging and stopRinging share one ringer.
 */
package eu.galrofen.rodnya.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import eu.galrofen.rodnya.MainActivity
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.data.ConnState
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.Payload
import eu.galrofen.rodnya.data.RelayHub
import java.util.HashMap

/**
 * Foreground-служба приёма: тихое постоянное уведомление о состоянии связи,
 * уведомления о входящих сообщениях и о входящих звонках.
 */
class RelayService : Service() {

    // Последние входящие сообщения для MessagingStyle — отдельно по каждому чату.
    private val recent = HashMap<String, ArrayDeque<NotificationCompat.MessagingStyle.Message>>()

    override fun onCreate() {
        super.onCreate()
        // Set first so clearMessageNotifications can clear this instance's recent map as soon as
        // the service exists.
        live = this
        // Channels are created before startForeground, which posts the ongoing notification on
        // CH_LINK.
        createChannels()
        // Снимаем возможную полосу входящего звонка.
        NotificationManagerCompat.from(this).cancel(CALL_ID)
        // From Q the foreground type is passed explicitly; setMicMode later widens this
        // special-use type with microphone during a call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ONGOING_ID, ongoing(RelayHub.state),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ONGOING_ID, ongoing(RelayHub.state))
        }
        // Состояние связи обновляет постоянное уведомление.
        RelayHub.serviceConn = { s ->
            val nm = NotificationManagerCompat.from(this)
            if (nm.areNotificationsEnabled()) nm.notify(ONGOING_ID, ongoing(s))
        }
        RelayHub.serviceIncoming = { cid, who, m -> showIncoming(cid, who, m) }
        // Call UI changes drive ringing and the call notification; the call-active flag switches
        // the microphone foreground type.
        CallManager.onUiService = { ui -> onCallUi(ui) }
        CallManager.onCallActiveService = { call -> setMicMode(call) }
        // Called here and in onStartCommand, so every start request reaches ensureStarted, not
        // only the first creation.
        RelayHub.ensureStarted(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        RelayHub.ensureStarted(this)
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // then null, which this method does not read.
        return START_STICKY
    }

    override fun onDestroy() {
        RelayHub.serviceConn = null
        RelayHub.serviceIncoming = null
        CallManager.onUiService = null
        CallManager.onCallActiveService = null
        // Teardown silences any ringing so a call does not keep sounding or vibrating after the
        // service is gone.
        stopRinging()
        live = null
        super.onDestroy()
    }

    /**
     * Переключает тип foreground-службы: на время звонка добавляется микрофон,
     * если разрешение на запись звука выдано.
     */
    private fun setMicMode(active: Boolean) {
        // Before Q startForeground takes no type, so there is nothing to switch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val hasMic = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Microphone is added only when a call is active and RECORD_AUDIO is granted; for example
        // active=true without the permission keeps special-use alone.
        val type = if (active && hasMic) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        }
        // Calling startForeground again on the running service reposts the ongoing notification
        // with the new type; a failure is only logged, so the call itself goes on.
        runCatching { startForeground(ONGOING_ID, ongoing(RelayHub.state), type) }
            .onFailure { Log.w("Rodina/Call", "режим микрофона: $it") }
    }

    // ───── Входящий вызов: полоса звонка + рингтон + вибрация ─────

    private fun onCallUi(ui: CallManager.Ui) {
        val nm = NotificationManagerCompat.from(this)
        // Only an incoming call not yet being answered rings; every other case, answering
        // included, goes to the else branch that silences and removes the call notification.
        if (ui.state == CallManager.State.INCOMING && !ui.answering) {
            // Звонок звучит, даже если уведомления запрещены
            startRinging()
            // Ringing has already started, so disabled notifications only skip the visual call
            // notification.
            if (!nm.areNotificationsEnabled()) return
            val peer = Person.Builder()
                .setName(ui.peerName.ifEmpty { getString(R.string.relative) })
                .build()
            // CallStyle takes decline before answer, both as broadcasts to CallActionReceiver; the
            // full-screen intent opens MainActivity for the call and setOnlyAlertOnce stops
            // repeated updates from alerting again.
            val n = NotificationCompat.Builder(this, CH_CALL)
                .setSmallIcon(R.drawable.ic_rodnya_notify)
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        peer,
                        callAction(CallActionReceiver.ACTION_DECLINE),
                        callAction(CallActionReceiver.ACTION_ANSWER),
                    )
                )
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOnlyAlertOnce(true).setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(openApp(), true)
                .setContentIntent(openApp())
                .build()
            // CALL_ID is fixed, so repeated INCOMING updates replace one notification instead of
            // stacking.
            nm.notify(CALL_ID, n)
        } else {
            // Звонок принят или завершён: глушим звонок и убираем полосу.
            stopRinging()
            nm.cancel(CALL_ID)
        }
    }

    private fun callAction(action: String): PendingIntent {
        val i = Intent(this, CallActionReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            this, action.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Рингтон (в обычном режиме звука) и вибрация входящего звонка. */
    private fun startRinging() {
        // A held ringtone means the call is already ringing, so repeated INCOMING updates do not
        // start a second one.
        if (ringer != null) return
        val audio = getSystemService(AudioManager::class.java)
        // A missing AudioManager counts as normal mode; silent and vibrate modes skip the
        // ringtone.
        val audible = (audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL) ==
            AudioManager.RINGER_MODE_NORMAL
        if (audible) runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // getRingtone can return null, which leaves ringer null.
            ringer = RingtoneManager.getRingtone(this, uri)?.also {
                it.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Looping needs API P; on older versions the ringtone plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.isLooping = true
                it.play()
            }
        }
        // Vibration runs when the ringer mode is not normal or when a ringtone really started; in
        // normal mode with no playable ringtone there is neither sound nor vibration.
        if (!audible || ringer != null) runCatching {
            val v = getSystemService(Vibrator::class.java)
            // 0 ms delay, 800 ms on, 800 ms off; repeat index 0 below loops it until cancel.
            val pattern = longArrayOf(0, 800, 800)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v?.vibrate(VibrationEffect.createWaveform(pattern, 0))   // повтор с начала шаблона
            else @Suppress("DEPRECATION") v?.vibrate(pattern, 0)
        }
    }

    private fun stopRinging() {
        // Each step is wrapped so teardown continues if one throws; clearing ringer lets the next
        // startRinging pass its guard.
        runCatching { ringer?.stop() }
        ringer = null
        runCatching { getSystemService(Vibrator::class.java)?.cancel() }
    }

    private fun openApp(): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with the same intent means every notification using openApp shares one
        // PendingIntent.
        return PendingIntent.getActivity(
            this, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Built both for startForeground and for each connection-state change; its text is the label
     * resource of the given state.
     */
    private fun ongoing(s: ConnState): Notification =
        NotificationCompat.Builder(this, CH_LINK)
            .setSmallIcon(R.drawable.ic_rodnya_notify)
            .setContentTitle("Rodina")
            .setContentText(getString(s.labelRes))
            .setOngoing(true).setSilent(true)
            .setContentIntent(openApp())
            .build()

    /** Уведомление о входящем сообщении: последние сообщения чата в MessagingStyle. */
    private fun showIncoming(chatId: String, who: String, m: Message) {
        val nm = NotificationManagerCompat.from(this)
        // A message arriving while notifications are disabled is dropped here and never added to
        // recent.
        if (!nm.areNotificationsEnabled()) return
        val text = Payload.preview(this, m)
        val ts = m.timeMillis
        // With an empty fromId the chat id becomes the key, so one-to-one senders keep a stable
        // identity.
        val sender = Person.Builder().setName(who).setKey(m.fromId.ifEmpty { chatId }).build()   // в семье — ключ отправителя
        val msg = NotificationCompat.MessagingStyle.Message(text, ts, sender)
        // Example: when a seventh message arrives, the first is removed below and the notification
        // shows messages two to seven.
        val acc = recent.getOrPut(chatId) { ArrayDeque() }
        acc.addLast(msg)
        while (acc.size > 6) acc.removeFirst()   // храним не больше шести последних
        // The own person's name is the you_prefix string with spaces and colons trimmed, for
        // example "You: " becomes "You".
        val you = Person.Builder()
            .setName(getString(R.string.you_prefix).trim(' ', ':')).build()
        val style = NotificationCompat.MessagingStyle(you)
        // Only the family chat gets a title and group-conversation mode, so senders are told apart
        // there.
        if (chatId == RelayHub.FAMILY_ID) {
            style.setConversationTitle(getString(R.string.family_chat))
            style.setGroupConversation(true)
        }
        // The notification is rebuilt from scratch, so the whole kept history is added again each
        // time.
        acc.forEach { style.addMessage(it) }
        val n = NotificationCompat.Builder(this, CH_MSG)
            .setSmallIcon(R.drawable.ic_rodnya_notify)
            .setStyle(style)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openChat(chatId))
            .build()
        // MSG_ID plus the low 16 bits of the hash gives each chat a stable id from 100 to 65635,
        // so a chat's new notification replaces its previous one; the mask also keeps the id
        // non-negative.
        nm.notify(MSG_ID + (chatId.hashCode() and 0xFFFF), n)
    }

    /** Открывает приложение на нужном чате. */
    private fun openChat(chatId: String): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("openChat", chatId)
        // The chat id's hash is the request code, so FLAG_UPDATE_CURRENT on one chat does not
        // overwrite the openChat extra of another chat's PendingIntent.
        return PendingIntent.getActivity(
            this, chatId.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun createChannels() {
        // Channels exist only from Android O; older versions use the builder priorities instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CH_LINK, "Состояние связи", NotificationManager.IMPORTANCE_MIN).apply {
            description = "Тихая строка «на связи», пока приложение работает в фоне"
            setShowBadge(false)
        })
        nm.createNotificationChannel(NotificationChannel(
            CH_MSG, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Входящие сообщения от родных"
        })
        // Канал звонков без собственного звука и вибрации: звонит сама служба.
        nm.createNotificationChannel(NotificationChannel(
            CH_CALL, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Входящие звонки от родных"
            // An existing channel keeps its sound and vibration when created again, so these
            // silent settings apply only to a channel first created with them.
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        })
        // Старый канал звонков больше не используется.
        runCatching { nm.deleteNotificationChannel("calls") }
    }

    /**
     * Returning null means binding clients get no binder; the service is driven only by start and
     * stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CH_LINK = "link"
        private const val CH_MSG = "messages"
        private const val CH_CALL = "calls_v2"
        /**
         * ONGOING_ID and CALL_ID lie below MSG_ID, so the id >= 100 filter in
         * clearMessageNotifications never removes them.
         */
        private const val ONGOING_ID = 1
        // Уведомления о сообщениях получают id от MSG_ID и выше.
        private const val MSG_ID = 100
        private const val CALL_ID = 3

        /** Запущенный экземпляр службы. */
        @Volatile private var live: RelayService? = null

        @Volatile private var wake: PowerManager.WakeLock? = null
        /** Текущий рингтон входящего звонка. */
        @Volatile private var ringer: Ringtone? = null

        /** Снимает уведомления о сообщениях и забывает накопленные сообщения. */
        fun clearMessageNotifications(context: Context) {
            val nm = NotificationManagerCompat.from(context)
            // Ids at or above MSG_ID are message notifications; the status and call notifications
            // stay.
            nm.activeNotifications.filter { it.id >= MSG_ID }
                .forEach { nm.cancel(it.id) }
            // The history is cleared too, or the next message would rebuild the notification with
            // the old messages; if no service is running there is nothing to clear.
            live?.recent?.clear()
        }

        /** Запускает службу, только если приглашение уже сохранено. */
        fun startIfLinked(context: Context) {
            val prefs = context.getSharedPreferences("rodnya", Context.MODE_PRIVATE)
            // The service is started only when an invite string is stored in the rodnya
            // preferences.
            if (prefs.getString("invite", null) == null) return
            // A foreground-service start obliges the service to call startForeground soon, which
            // onCreate does on every creation.
            ContextCompat.startForegroundService(context, Intent(context, RelayService::class.java))
        }

        fun stop(context: Context) {
            // Stopping runs onDestroy, which unhooks the hub and call callbacks and silences
            // ringing.
            context.stopService(Intent(context, RelayService::class.java))
        }
    }
}
