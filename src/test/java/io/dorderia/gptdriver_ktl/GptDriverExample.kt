/*
 * Sets up the screen and JUnit host that GptDriver's Compose tests run on. DemoScreen shows tagged
 * nodes: a box whose colour flips with each tap, a tap count, a text field and a tall scrolling
 * list. ComposeHost gives each subclass test that screen in a ComponentActivity, with a fresh
 * DriverServiceStub whose address goes into the gptdriver.baseUrl system property. Before the
 * activity starts, the rule chain registers ComponentActivity with Robolectric's package manager.
 * GptDriverExample then drives the screen with one command of several steps, an assertion and an
 * extraction, and prints what the service recorded.
 */
package io.dorderia.gptdriver_ktl

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.DriverServiceStub

/** A small screen: a box that turns from red to green when tapped, a text field and a long list. */
@Composable
fun DemoScreen() {
    // The tap count sets the box colour by parity: 0 taps is red, 1 is green, 2 is red again.
    var taps by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Box(
            Modifier.testTag("box").size(100.dp, 60.dp)
                .background(if (taps % 2 == 0) Color.Red else Color.Green)
                .clickable { taps++ }
        )
        BasicText("Taps: $taps", Modifier.testTag("taps"))
        BasicTextField(text, { text = it }, Modifier.testTag("field").fillMaxWidth().height(40.dp).background(Color.LightGray))
        // weight(1f) gives the list the height left in the Column, so its 30 rows of 30dp scroll,
        // and a swipe can take Item 0 out of view.
        Column(Modifier.testTag("list").fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            repeat(30) { BasicText("Item $it", Modifier.height(30.dp)) }
        }
    }
}

/**
 * The host's part of a Compose UI test that drives its screen through GptDriver, against the
 * stand-in driver service: what a device and Gradle's manifest merge do elsewhere.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ComposeHost {
    private val registerActivity = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The outer rule runs first, so ComponentActivity is registered before composeRule launches
     * it. Only this chain is a rule, so composeRule is not applied twice.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(registerActivity).around(composeRule)

    lateinit var service: DriverServiceStub

    @Before
    fun startHost() {
        // The test thread is Android's main thread, which GptDriver's runBlocking holds.
        Dispatchers.setMain(Dispatchers.Unconfined)
        // Each test gets a new service on a free port. Setting the property here also undoes any
        // earlier test that pointed it at another server.
        service = DriverServiceStub()
        System.setProperty("gptdriver.baseUrl", service.baseUrl)
        composeRule.setContent { DemoScreen() }
    }

    @After
    fun stopHost() {
        service.close()
        Dispatchers.resetMain()
    }

    /** The centre of the node tagged [tag] in screenshot pixels, as "X Y". */
    fun centreOf(tag: String): String {
        // Takes the centre of the window bounds, cut to whole pixels. Bounds from (0,0) to
        // (263,158) give (131.5,79) and so "131 79".
        val centre = composeRule.onNodeWithTag(tag).fetchSemanticsNode().boundsInWindow.center
        return "${centre.x.toInt()} ${centre.y.toInt()}"
    }
}

/** The library's example: run it with `mvn -B test -Dtest=GptDriverExample`. */
class GptDriverExample : ComposeHost() {
    @Test
    fun example() {
        // Taken once and reused, since the box's size and place do not depend on taps.
        val box = centreOf("box")
        GptDriver("example-key", composeRule).use { driver ->
            driver.execute("tap $box; tap ${centreOf("field")}; type hello")
            // After one tap the box is Color.Green, which is #00FF00.
            driver.assert_("pixel $box is #00FF00")
            println("Extracted: " + driver.extract(listOf("pixel $box", "screen size")))
            driver.setSessionStatus("success")
        }
        println("Statuses the service received: ${service.statuses}")
    }
}
