package brimetor.pet.weather

import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.startup.InitializationProvider
import brimetor.pet.weather.service.DumpActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The app under Robolectric with the Dart side played from standard input, a line a command:
 *   <channel> <method> [json]          Dart calls the app; the reply is printed
 *   listen <channel> <token>           Dart listens on an event channel; events are printed
 *   answer <channel> <method> [json]   Dart answers the app's later calls of <method> with json
 *   wait <ms>                          lets background work and the main looper run
 *   widget <ProviderSimpleName>        adds that home-screen widget, as a launcher does
 *   preview                            opens the widget preview screen and runs its service
 * ws_channel calls go to the widget engine (Dart entrypoint appWidgetMain), others to the main one.
 * An answer written as @<file> is that file's bytes. Every call the app makes to Dart is printed as
 * "dart <- ...", every widget drawing as "widget <id> <provider> <w>x<h> <png under target/>".
 */
fun main() {
    // Runs through JUnit so that Robolectric builds the Android environment. The exit code is 0
    // only when the session succeeded.
    val result = JUnitCore.runClasses(Console::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Console {
    /**
     * Keyed "channel method"; a value may be null.
     */
    private val answers = mutableMapOf<String, Any?>()
    /**
     * Every engine started so far, so a new answer reaches all of them.
     */
    private val engines = mutableListOf<DartExecutor>()
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Widget id to provider simple name; idle() prints only these widgets.
     */
    private val names = mutableMapOf<Int, String>()
    /**
     * The last bitmap printed for each widget.
     */
    private val drawn = mutableMapOf<Int, Bitmap>()

    @Test
    fun run() {
        lateinit var dart: DartExecutor
        // dart is assigned only when the main entrypoint runs; every command but ws_channel goes
        // to it.
        DartExecutor.registerEntrypoint("main") { dart = it; started(it) }
        DartExecutor.registerEntrypoint("appWidgetMain", ::started)
        // Android creates the manifest's providers at start; androidx.startup initialises WorkManager
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Starting MainActivity runs the "main" entrypoint, so dart is set before any command is
        // read.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tells whoever drives standard input that commands may start.
        println("ready")
        while (true) {
            // End of input ends the session.
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            // Splits into at most three fields, padded with "" so one- or two-word lines still
            // destructure; "answer ch m {}" gives "answer", "ch", "m {}".
            val (first, second, rest) = (line.split(Regex("\\s+"), 3) + listOf("", "")).take(3)
            // wait runs ms/10 rounds of a 10 ms sleep plus idle; a missing or non-numeric value
            // means 100, so 10 rounds, and "wait 55" gives 5. ws_channel goes to the widget
            // engine, waiting for it to exist.
            when (first) {
                "wait" -> repeat(((second.toLongOrNull() ?: 100) / 10).toInt()) { Thread.sleep(10); idle() }
                "listen" -> dart.listen(second, rest, Printer("event $second $rest"))
                "answer" -> {
                    // The JSON after the method is the answer; with none, the answer is null.
                    answers["$second ${rest.substringBefore(' ')}"] = parse(rest.substringAfter(' ', ""))
                    // Engines started later get this answer in started().
                    engines.forEach { answerOn(it, second) }
                }
                "widget" -> addWidget(second)
                "preview" -> preview()
                "ws_channel" -> widgetEngine()?.invokePlatformMethod(first, second, parse(rest), Printer("reply $first $second"))
                    ?: println("no widget engine")
                else -> dart.invokePlatformMethod(first, second, parse(rest), Printer("reply $first $second"))
            }
            // Idling after every command prints replies and drawings before the next line is read.
            idle()
        }
    }

    /** Lets the main looper run, then prints each widget whose view was drawn anew. */
    private fun idle() {
        Dart.idle()
        for ((id, name) in names) {
            val bitmap = ((widgets.getViewFor(id) as? ImageView)?.drawable as? BitmapDrawable)?.bitmap
            // Compared by identity: only a new bitmap object counts as a new drawing.
            if (bitmap == null || bitmap === drawn[id]) continue
            drawn[id] = bitmap
            // Relative to the working directory; each widget's file is overwritten by its latest
            // drawing.
            val png = File("target/widget-$id.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            println("widget $id $name ${bitmap.width}x${bitmap.height} $png")
        }
    }

    /** A new engine's Dart answers on every channel answered so far. */
    private fun started(engine: DartExecutor) {
        engines += engine
        // The channel part of each key; distinct() installs one handler per channel.
        answers.keys.map { it.substringBefore(' ') }.distinct().forEach { answerOn(engine, it) }
    }

    /** Dart's handler on [engine] for the app's calls on [channel]. */
    private fun answerOn(engine: DartExecutor, channel: String) = engine.setDartMethodCallHandler(channel) { call, result ->
        println("dart <- $channel ${call.method} ${call.arguments}")
        val key = "$channel ${call.method}"
        // The key test keeps an answer of null apart from no answer at all.
        if (key in answers) result.success(answers[key]) else result.notImplemented()
    }

    /** The app's widget engine, waited for while a widget's refresh may still be starting it. */
    private fun widgetEngine(): DartExecutor? {
        // Up to 500 tries, 10 ms apart (about 5 s), idling so a refresh can start the engine.
        repeat(500) {
            FlutterEngineCache.getInstance().get("widget-engine")?.let { return it.dartExecutor }
            Thread.sleep(10); idle()
        }
        return null
    }

    /** Adds the widget as a launcher does, with the initial layout of the provider's appwidget info. */
    @Suppress("UNCHECKED_CAST")
    private fun addWidget(simpleName: String) {
        // Matched by simple name; first throws if no receiver has that name.
        val receiver = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA)
            .receivers!!.first { it.name.substringAfterLast('.') == simpleName }
        val info = receiver.loadXmlMetaData(app.packageManager, "android.appwidget.provider")
        // Steps the parser to the appwidget-provider start tag, where the attributes are read.
        while (info.name != "appwidget-provider") info.next()
        // 0 when the provider declares no initialLayout.
        val layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        names[widgets.createWidget(Class.forName(receiver.name) as Class<AppWidgetProvider>, layout)] = simpleName
    }

    /** Opens the preview screen as Android would, runs the service it starts, and prints the image's size. */
    @Suppress("UNCHECKED_CAST")
    private fun preview() {
        val activity = Robolectric.buildActivity(DumpActivity::class.java).setup().get()
        // The service class comes from the started intent, not a fixed class.
        val intent = shadowOf(activity).nextStartedService
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
        idle()
        val bitmap = (activity.imageView.drawable as? BitmapDrawable)?.bitmap
        // "none" when the service drew nothing.
        println("preview ${bitmap?.let { "${it.width}x${it.height}" } ?: "none"}")
    }

    /**
     * Serves both as a method reply and as an event sink.
     */
    private class Printer(val prefix: String) : MethodChannel.Result, EventChannel.EventSink {
        override fun success(result: Any?) = println("$prefix: $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$prefix: error $errorCode $errorMessage")
        override fun notImplemented() = println("$prefix: notImplemented")
        override fun endOfStream() = println("$prefix: end")
    }

    /** JSON to the values Dart's standard codec hands over: maps, lists, strings, numbers. */
    private fun parse(json: String): Any? = when {
        // Blank gives null, and @file gives a ByteArray, which the standard codec sends as bytes.
        // Other text is wrapped in [ ] so that any JSON value parses, even a bare number: "42"
        // becomes [42], then 42.
        json.isBlank() -> null
        json.startsWith("@") -> File(json.substring(1)).readBytes()
        else -> convert(JSONArray("[$json]").get(0))
    }

    private fun convert(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { convert(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { convert(v.get(it)) }
        // JSONObject.NULL becomes a real null for the codec.
        JSONObject.NULL -> null
        else -> v
    }
}
