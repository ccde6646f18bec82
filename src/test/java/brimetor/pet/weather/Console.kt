package brimetor.pet.weather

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
import kotlin.system.exitProcess

/**
 * The app under Robolectric with the Dart side played from standard input, a line a command:
 *   <channel> <method> [json]          Dart calls the app; the reply is printed
 *   listen <channel> <token>           Dart listens on an event channel; events are printed
 *   answer <channel> <method> [json]   Dart answers the app's later calls of <method> with json
 *   wait <ms>                          lets background work and the main looper run
 * Every call the app makes to Dart is printed as "dart <- ...".
 */
fun main() {
    val result = JUnitCore.runClasses(Console::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Console {
    private val answers = mutableMapOf<String, Any?>()

    @Test
    fun run() {
        lateinit var dart: DartExecutor
        DartExecutor.registerEntrypoint("main") { dart = it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val answering = mutableSetOf<String>()
        println("ready")
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (first, second, rest) = (line.split(Regex("\\s+"), 3) + listOf("", "")).take(3)
            when (first) {
                "wait" -> repeat(((second.toLongOrNull() ?: 100) / 10).toInt()) { Thread.sleep(10); Dart.idle() }
                "listen" -> dart.listen(second, rest, Printer("event $second $rest"))
                "answer" -> {
                    answers["$second ${rest.substringBefore(' ')}"] = parse(rest.substringAfter(' ', ""))
                    if (answering.add(second)) dart.setDartMethodCallHandler(second) { call, result ->
                        println("dart <- $second ${call.method} ${call.arguments}")
                        val key = "$second ${call.method}"
                        if (key in answers) result.success(answers[key]) else result.notImplemented()
                    }
                }
                else -> dart.invokePlatformMethod(first, second, parse(rest), Printer("reply $first $second"))
            }
            Dart.idle()
        }
    }

    private class Printer(val prefix: String) : MethodChannel.Result, EventChannel.EventSink {
        override fun success(result: Any?) = println("$prefix: $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$prefix: error $errorCode $errorMessage")
        override fun notImplemented() = println("$prefix: notImplemented")
        override fun endOfStream() = println("$prefix: end")
    }

    /** JSON to the values Dart's standard codec hands over: maps, lists, strings, numbers. */
    private fun parse(json: String): Any? = if (json.isBlank()) null else convert(JSONArray("[$json]").get(0))

    private fun convert(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { convert(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { convert(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
