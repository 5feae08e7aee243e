package com.dorronex.water.testing

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.net.NetworkCapabilities
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dorronex.water.MainActivity
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.cache.ApiCache
import com.dorronex.water.data.network.CookieStore
import com.dorronex.water.di.NetworkModule
import com.dorronex.water.push.AppLinks
import com.dorronex.water.stubs.AndroidKeyStoreStub
import com.dorronex.water.stubs.ApiStubServer
import com.dorronex.water.stubs.MediaStoreStub
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The Robolectric host's part: the device stand-ins (keystore, MediaStore) and the API stand-in
 * that BuildConfig.API_BASE_URL points at, shared by the tests and the start.
 */
object Host {
    /** One API stand-in per JVM, on the port that the build's settings name. */
    val api: ApiStubServer by lazy {
        ApiStubServer().also { it.start(System.getProperty("water.stub.port", "8787").toInt()) }
    }

    /** This run's MediaStore: what the app saved to Downloads. */
    lateinit var media: MediaStoreStub
        private set

    /** Installs the device stand-ins and restores the API stand-in's seed; call before the app starts. */
    fun prepare() {
        AndroidKeyStoreStub.install()
        api.reset()
        media = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        AppLinks.openTab.value = null
        AppLinks.paymentsRefresh.value = 0
        setOnline(true)
    }

    /** Puts the device's active network online (validated internet) or offline, telling listeners. */
    fun setOnline(online: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        val network = checkNotNull(cm.activeNetwork)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
    }

    /**
     * Prepares the host and builds the app's data layer as its network module does, signed in as
     * the seed's landlord; requests whose path holds [held] wait for [release], so they answer late.
     */
    fun heldRepository(held: String, release: CountDownLatch): WaterRepository {
        prepare()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val json = NetworkModule.provideJson()
        val cookies = CookieStore(context, json)
        val client = NetworkModule.provideOkHttpClient(cookies, NetworkModule.provideLoggingInterceptor()).newBuilder()
            .addInterceptor { chain ->
                if (held in chain.request().url.encodedPath) release.await()
                chain.proceed(chain.request())
            }
            .build()
        val api = NetworkModule.provideWaterApi(NetworkModule.provideRetrofit(client, json))
        return WaterRepository(api, cookies, json, ApiCache(context, json)).also {
            runBlocking { it.signin(LANDLORD, LANDLORD_PASSWORD, true) }
        }
    }
}

/** Runs the main looper until [done] holds; false when [timeoutMs] passes first. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return true
}

/** Waits until [text] is on screen (the app works on background threads and the main looper). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the node showing [text] is enabled, e.g. a code dialog's Resend once it is no longer busy. */
fun ComposeTestRule.waitUntilEnabled(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { runCatching { onNodeWithText(text).assertIsEnabled() }.isSuccess }

/** The seed's main landlord (README). */
const val LANDLORD = "landlord@example.com"
const val LANDLORD_PASSWORD = "Landlord#2024"

/** Types [text] into the text field labelled [label]. */
fun ComposeTestRule.typeInto(label: String, text: String) =
    onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

/** Signs in from the sign-in screen (waiting for it) and waits for [expect] to show. */
fun ComposeTestRule.signIn(
    email: String = LANDLORD,
    password: String = LANDLORD_PASSWORD,
    expect: String = "Grace Wanjiru",
) {
    waitForText("Continue")
    typeInto("Email", email)
    typeInto("Password", password)
    onNode(isToggleable()).performClick()
    onNodeWithText("Continue").performClick()
    waitForText(expect, substring = true)
}

/** Prepares the host, then starts the app's launcher activity as the launcher would. */
fun launchApp(): ActivityScenario<MainActivity> {
    Host.prepare()
    return ActivityScenario.launch(MainActivity::class.java)
}
