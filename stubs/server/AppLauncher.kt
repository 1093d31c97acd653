/*
 * The start command's host (not a test, not product code): under Robolectric it starts the
 * stand-in server, the app (StreamfitApp, with the content providers of its manifest), then one
 * activity from an intent built from system properties, lets the app run for some seconds of its
 * clock, prints the text of every window on screen (Compose semantics text, plain views, toasts
 * shown, activities the app asked to start) and writes a PNG of each window under target/launch/.
 * Run (README "Start"): mvn -B -o test -Dtest=AppLauncher [-Dlaunch.activity=.ui.player.PlayerActivity]
 *   [-Dlaunch.action=android.intent.action.VIEW] [-Dlaunch.data=nxly://detail?detail_path=x]
 *   [-Dlaunch.extras="EXTRA_STREAM_URL=https://...;EXTRA_SEASON_NUM:int=2;EXTRA_IS_OFFLINE:bool=true"]
 *   [-Dlaunch.qualifiers=television|land|...] [-Dlaunch.seconds=10] [-Dlaunch.clicks="AI Dub;Spanish;[switch]"]
 * Clicks (one a second, before the run) go to the node whose text or description is the label, or
 * its nearest clickable parent; [switch] is the first toggleable node. Media players (the device's
 * part) take the duration ffprobe reads from their file.
 * Surefire's default includes (*Test, Test*, *Tests, *TestCase) leave it out of `mvn test`.
 */
package com.telmelin.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(AppLauncher.Runner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Takes qualifiers from -Dlaunch.qualifiers, and a plain Application while StreamfitApp is out of
     * the build, through Robolectric's global config (its buildGlobalConfig hook is never called).
     */
    class Runner(type: Class<*>) : RobolectricTestRunner(globalConfig(type))

    companion object {
        const val APP_PACKAGE = "com.telmelin.app"

        /** Set before the runner is built: Robolectric reads its configs while it is constructed. */
        fun globalConfig(type: Class<*>): Class<*> {
            val builder = Config.Builder()
            System.getProperty("launch.qualifiers")?.takeIf { it.isNotBlank() }?.let { builder.setQualifiers(it) }
            if (runCatching { Class.forName("$APP_PACKAGE.StreamfitApp") }.isFailure) {
                println("LAUNCH: StreamfitApp is not in the build yet (build-excludes.txt); starting a plain Application")
                builder.setApplication(android.app.Application::class.java)
            }
            ReflectionHelpers.setStaticField(Class.forName(RobolectricTestRunner::class.java.name + "\$DeprecatedTestRunnerDefaultConfigProvider"),
                "globalConfig", builder.build())
            return type
        }
    }

    private val outDir = File("target/launch").apply { deleteRecursively(); mkdirs() }

    @Test
    fun launch() {
        StubServer.ensureStarted()
        AndroidHost.installProviders()
        val app = RuntimeEnvironment.getApplication()
        println("LAUNCH: app ${app.javaClass.name} started")

        val name = System.getProperty("launch.activity")?.takeIf { it.isNotBlank() } ?: ".MainActivity"
        val className = if (name.startsWith(".")) APP_PACKAGE + name else name
        val intent = Intent().setComponent(ComponentName(app.packageName, className))
        System.getProperty("launch.action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        System.getProperty("launch.data")?.takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
        System.getProperty("launch.extras")?.split(";")?.filter { it.contains("=") }?.forEach { putExtra(intent, it) }

        ShadowMediaPlayer.setMediaInfoProvider(::mediaInfo)
        @Suppress("UNCHECKED_CAST")
        val type = runCatching { Class.forName(className) as Class<out Activity> }.getOrNull()
        if (type == null) {
            println("LAUNCH: $className is not in the build yet (build-excludes.txt); the app runs without it")
        } else {
            Robolectric.buildActivity(type, intent).setup()
            println("LAUNCH: started $intent")
        }

        System.getProperty("launch.clicks")?.split(";")?.filter { it.isNotBlank() }?.forEach { label ->
            run(1)
            println(if (click(label.trim())) "LAUNCH: clicked $label" else "LAUNCH: nothing to click for $label")
        }
        run(System.getProperty("launch.seconds")?.toLongOrNull() ?: 10)
        report()
    }

    private fun run(seconds: Long) = repeat((seconds * 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)  // lets network and worker threads keep pace with the app's clock
    }

    /** A media player's file as the device would play it: its duration read by ffprobe. */
    private fun mediaInfo(source: DataSource): ShadowMediaPlayer.MediaInfo {
        val path = ReflectionHelpers.getField<String>(source, "dataSource")
        val seconds = runCatching {
            val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start()
            p.inputStream.bufferedReader().readText().trim().toDouble()
        }.getOrDefault(0.0)
        println("LAUNCH: media player opens $path (${File(path).length()} bytes, ${(seconds * 1000).toInt()} ms)")
        return ShadowMediaPlayer.MediaInfo((seconds * 1000).toInt(), 0)
    }

    /** Clicks the topmost node labelled [label] (or its clickable parent); "[switch]" is the first toggle. */
    private fun click(label: String): Boolean {
        val nodes = windows().reversed().flatMap(::composeRoots).flatMap { allNodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        val found = nodes.firstOrNull { node ->
            if (label == "[switch]") node.config.getOrNull(SemanticsProperties.ToggleableState) != null
            else listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).contains(label)
        } ?: return false
        val target = generateSequence(found) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: return false
        return target.config[SemanticsActions.OnClick].action?.invoke() == true
    }

    private fun putExtra(intent: Intent, spec: String) {
        val (key, value) = spec.substringBefore("=") to spec.substringAfter("=")
        when (key.substringAfter(":", "")) {
            "int" -> intent.putExtra(key.substringBefore(":"), value.toInt())
            "long" -> intent.putExtra(key.substringBefore(":"), value.toLong())
            "bool" -> intent.putExtra(key.substringBefore(":"), value.toBoolean())
            else -> intent.putExtra(key, value)
        }
    }

    private fun report() {
        windows().forEachIndexed { i, root ->
            val png = File(outDir, "window-$i.png")
            if (root.width > 0 && root.height > 0) {
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("=== window $i: ${root.context.javaClass.simpleName} ${root.width}x${root.height} -> $png")
            texts(root).forEach { println("  $it") }
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.shownToasts.forEach { println("=== toast: ${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}") }
        generateSequence { app.nextStartedActivity }.forEach { println("=== asked to start: $it ${it.extras ?: ""}") }
        val hosts = StubServer.records("request").groupingBy { it["host"] }.eachCount()
        println("=== stand-in requests by host: $hosts")
    }

    /** Root views of every window (activity, dialogs, popups), bottom to top. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = global.javaClass.getMethod("getViewRootNames").invoke(global) as Array<String>
        return names.map { global.javaClass.getMethod("getRootView", String::class.java).invoke(global, it) as View }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun allNodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::allNodes)

    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        return when {
            view is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    private fun semantics(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[field] $it" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[icon] $it" })
        return own + node.children.flatMap { semantics(it) }
    }
}
