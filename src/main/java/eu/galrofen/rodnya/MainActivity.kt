package eu.galrofen.rodnya

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.data.CrashLog
import eu.galrofen.rodnya.data.Invite
import eu.galrofen.rodnya.data.RelayHub
import eu.galrofen.rodnya.data.RodnyaViewModel
import eu.galrofen.rodnya.service.RelayService
import eu.galrofen.rodnya.ui.RodnyaRoot

class MainActivity : ComponentActivity() {

    private val pendingInvite = mutableStateOf<String?>(null)
    private val pendingChat = mutableStateOf<String?>(null)   // чат из extra "openChat" → открыть чат
    private val callActive = mutableStateOf(false)             // идёт ли звонок (чтобы экран не гас)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)   // перехват краша до работы — чтобы поймать ошибку запуска
        enableEdgeToEdge()
        showOverLockScreen()
        askNotificationPermission()
        RelayService.startIfLinked(this)

        // Звонку нужен микрофон, а разрешения ещё нет — просим его в открытом приложении.
        CallManager.onNeedMic = {
            runOnUiThread {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.RECORD_AUDIO), 2
                    )
                }
            }
        }

        takeInvite(intent)     // инвайт как входящий intent
        takeChat(intent)       // открытие чата как входящий intent
        CallManager.onCallActive = { callActive.value = it }

        // Входящий звонок → даём звонку показаться поверх блокировки и погасшего экрана.
        CallManager.onIncoming = { runOnUiThread { runCatching { showOverLockScreen() } } }

        setContent {
            val model: RodnyaViewModel = viewModel()
            val invite = pendingInvite.value
            LaunchedEffect(invite) {
                // Clearing the value re-keys the effect to null, so the same invite is imported
                // once, not again on recomposition.
                pendingInvite.value?.let { model.importInvite(it); pendingInvite.value = null }
            }
            // Разрешение на уведомления показываем первый раз уже после создания контакта.
            val linked = model.contacts.isNotEmpty()
            LaunchedEffect(linked) {
                if (linked) askNotificationPermission()
            }
            RodnyaRoot(model, pendingChat)

            // Звонок → не даём экрану погаснуть; кончился → и поверх блокировки больше не показываемся
            val inCall = callActive.value
            LaunchedEffect(inCall) {
                if (inCall) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); showOverLockScreen() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeInvite(intent)
        takeChat(intent)
    }

    // Открытие чата по extra "openChat" на launch-intent.
    // Забираем ОДНОРАЗОВО и чистим, чтобы не переоткрывать чат при пересоздании активити.
    private fun takeChat(intent: Intent?) {
        val chatId = intent?.getStringExtra("openChat") ?: return
        // Removing the extra from the activity's own intent means a recreated activity no longer
        // sees it.
        intent.removeExtra("openChat")
        pendingChat.value = chatId
    }

    private fun takeInvite(intent: Intent?) {
        val data = intent?.dataString ?: return
        // Only links starting with this scheme and fragment prefix count as invites. Other data
        // URIs are ignored.
        // The link is removed from the intent once taken, so a recreated activity does not import it again.
        if (data.startsWith(Invite.PREFIX)) { pendingInvite.value = data; intent.data = null }
    }

    // Приложение на экране — отмечаем видимость, будим соединение
    // и сбрасываем уведомления о сообщениях.
    override fun onStart() {
        super.onStart()
        RelayHub.appVisible = true
        RelayHub.wake()
        RelayService.clearMessageNotifications(this)
    }

    override fun onStop() {
        // Visibility is cleared before super.onStop, so the flag never lags behind the stopped
        // activity.
        RelayHub.appVisible = false
        super.onStop()
    }

    // Колбэки звонка держат эту активити: после её конца они ей больше не нужны.
    override fun onDestroy() {
        CallManager.onNeedMic = null; CallManager.onCallActive = null; CallManager.onIncoming = null
        super.onDestroy()
    }

    // Рисуем поверх экрана блокировки и будим экран только при входящем звонке.
    private fun showOverLockScreen() {
        // Both flags are set from the current state, so a later call without an incoming call
        // (the end of a call) clears them again: on API 27+ through the setters, below through the
        // window flags.
        val incoming = CallManager.state() == CallManager.State.INCOMING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(incoming)
            setTurnScreenOn(incoming)
        } else if (incoming) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            return
        }
        // The call state is read again here. This line is reached on API 27+ even when no call is
        // incoming.
        if (CallManager.state() == CallManager.State.INCOMING) {
            (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)?.requestDismissKeyguard(this, null)
        }
    }

    @Deprecated("совместимость с ActivityCompat.requestPermissions")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val i = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        // grantResults can be empty when the request is interrupted, so getOrNull avoids an index
        // error. The result is matched by permission name, not by request code.
        if (i >= 0 && grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) {
            CallManager.onMicGranted()
        }
    }

    private fun askNotificationPermission() {
        // Counts as linked once an invite is stored in the "rodnya" preferences. Without one, no
        // notification prompt is shown.
        val linked = getSharedPreferences("rodnya", MODE_PRIVATE).getString("invite", null) != null
        if (linked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }
}
