/*
 * Reads and drives a Compose screen under Robolectric through its semantics tree: the words it
 * shows (texts and content descriptions), taps on the element showing a word, text entry, and
 * waiting for background work while the main looper runs. Used by the tests and the start host.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package br.com.nornetor.retrocheki

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf

object Screen {
    private fun root(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    /** Robolectric draws no frames, so the layout pass that composes lazy items is run here. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        val root = root(activity.window.decorView) ?: return emptyList()
        repeat(3) { root.measureAndLayoutForTest(); idle(20) }
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    fun words(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(activity: Activity): List<String> = nodes(activity).flatMap(::words)

    /** Taps the clickable element that shows [word], exactly or else as part of a longer text. */
    fun tap(activity: Activity, word: String) {
        val clickable = nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = clickable.firstOrNull { word in words(it) }
            ?: clickable.firstOrNull { n -> words(n).any { it.contains(word) } }
            ?: error("nothing to tap shows \"$word\" in ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Puts [value] into the text field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) {
        val node = nodes(activity).firstOrNull { n -> label in words(n) && n.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field labelled \"$label\"")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /**
     * Compose's main dispatcher outlives a Robolectric test, but the main looper's queue does not:
     * a dispatch that was still queued when the last test ended would leave it waiting forever.
     */
    fun resetComposeDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(main, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(main, "scheduledFrameDispatch", false)
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    fun idle(millis: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets background work run in real time while the main looper idles, until [done] or the timeout. */
    fun waitFor(timeoutMillis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun waitForText(activity: Activity, word: String, timeoutMillis: Long = 15_000): Boolean =
        waitFor(timeoutMillis) { texts(activity).any { it.contains(word) } }
}
