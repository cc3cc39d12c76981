package eu.galrofen.rodnya.data

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Локально сохраняет последнее необработанное падение, затем передаёт его прежнему
 * обработчику. Сам ничего никуда не отправляет.
 */
object CrashLog {
    private const val PREFS = "rodnya_crash"
    private const val KEY = "last"

    fun install(context: Context) {
        val app = context.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching { save(app, thread.name, ex) }
            prev?.uncaughtException(thread, ex)
        }
    }

    private fun save(context: Context, threadName: String, ex: Throwable) {
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        val stack = sw.toString()
        val ts = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).format(Date())
        // Коротко: первые 12 строк трейса.
        val firstLines = stack.lineSequence().take(12).joinToString("\n")
        val report = "Падение $ts\n" +
            "Устройство: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n" +
            "Поток: $threadName\n\n" +
            firstLines
        // commit, not apply: the process dies right after, so the write must be on disk first.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, report).commit()
    }

    fun last(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
