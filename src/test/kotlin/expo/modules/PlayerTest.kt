/*
 * Tests VishcoPlayer and its helpers against Robolectric shadows of the package manager, media
 * sessions, settings and notification manager. session builds a MediaController with a title,
 * extra metadata and a playing or paused state, and registers it with the session manager so
 * module calls see it. install gives a package a category and a label, which feed kind and
 * playerName. NowPlayingHub is shared, so each test stops it and drains the main looper afterward.
 * Module events are captured through the host's onEvent between startObserving and stopObserving.
 */
package expo.modules

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import expo.modules.vishcoplayer.NowPlayingHub
import expo.modules.vishcoplayer.PlayerListenerService
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.manifest.AndroidManifest
import org.robolectric.shadows.PlaybackInfoBuilder

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val listener = ComponentName(ctx, PlayerListenerService::class.java)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun install(pkg: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED, label: String? = null) =
    shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().apply { packageName = pkg; this.category = category; nonLocalizedLabel = label }
    })

  /**
   * Playback state at position 5000 ms and speed 1, stamped with the current elapsed time.
   */
  private fun state(state: Int) = PlaybackState.Builder().setState(state, 5000, 1f, SystemClock.elapsedRealtime()).build()

  private fun session(pkg: String, title: String?, playing: Boolean = false, more: MediaMetadata.Builder.() -> Unit = {}) =
    MediaController(ctx, MediaSession(ctx, pkg).sessionToken).also {
      shadowOf(it).setPackageName(pkg)
      shadowOf(it).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).apply(more).build())
      shadowOf(it).setPlaybackState(state(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED))
      shadowOf(ctx.getSystemService(MediaSessionManager::class.java)).addController(it)
    }

  @After
  fun stopHub() {
    NowPlayingHub.stop()
    idle()
  }

  @Test
  fun notificationAccess() {
    val app = host()
    // Access is granted once the listener's flattened component name appears in the
    // enabled_notification_listeners secure setting.
    assertEquals(false, app.call("VishcoPlayer", "isAccessGranted"))
    Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners", listener.flattenToString())
    assertEquals(true, app.call("VishcoPlayer", "isAccessGranted"))

    app.call("VishcoPlayer", "openAccessSettings")
    val detail = shadowOf(ctx).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, detail.action)
    assertEquals(listener.flattenToString(), detail.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME))
    assertTrue(detail.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // A context whose detail screen is missing makes openAccessSettings fall back to the general
    // listener settings screen.
    val noDetailScreen = object : ContextWrapper(ctx) {
      override fun startActivity(intent: Intent) =
        if (intent.action == Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS) throw ActivityNotFoundException() else super.startActivity(intent)
    }
    host(noDetailScreen).call("VishcoPlayer", "openAccessSettings")
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
  }

  @Test
  fun nowPlayingAndSessions() {
    val app = host()
    // The first call is followed by idle() so queued main-looper work runs; with no sessions the
    // result is a map holding just a null title.
    app.call("VishcoPlayer", "getNowPlaying")
    idle()
    assertEquals(mapOf("title" to null), app.call("VishcoPlayer", "getNowPlaying"))

    // An untitled session is passed over even while playing, so the paused titled one is reported.
    session("com.example.untitled", null, playing = true)
    session("com.example.paused", "Paused")
    assertEquals("Paused", (app.call("VishcoPlayer", "getNowPlaying") as Map<*, *>)["title"])

    install("com.example.player", label = "Player")
    session("com.example.player", "Song", playing = true) {
      putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "Band")
      putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
      putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, "http://art/a.jpg")
      putString(MediaMetadata.METADATA_KEY_ART_URI, "https://art/b.jpg")
    }
    // artUri takes the https ART_URI over the http ALBUM_ART_URI; position and duration come back
    // as doubles, playerName is the installed label, and this package's kind is other.
    val np = app.call("VishcoPlayer", "getNowPlaying") as Map<*, *>
    assertEquals(
      listOf("Song", "Band", "https://art/b.jpg", 5000.0, 200_000.0, true, "Player", "other"),
      listOf("title", "artist", "artUri", "positionMs", "durationMs", "playing", "playerName", "kind").map { np[it] },
    )
    // getSessions lists only titled sessions, here in the order they were added.
    assertEquals(listOf("Paused", "Song"), (app.call("VishcoPlayer", "getSessions") as List<*>).map { (it as Map<*, *>)["title"] })
  }

  @Test
  fun kindOfEachSource() {
    val app = host()
    app.call("VishcoPlayer", "getSessions")
    idle()
    install("com.example.tv", ApplicationInfo.CATEGORY_VIDEO)
    install("com.spotify.music", ApplicationInfo.CATEGORY_VIDEO)
    install("com.example.audio", ApplicationInfo.CATEGORY_AUDIO)
    val movie = PlaybackInfoBuilder.newBuilder()
      .setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()).build()
    // Expected kinds: the chrome and firefox names are browser, but chrome.dev is other. youtube,
    // movie audio attributes and CATEGORY_VIDEO are video, and CATEGORY_VIDEO decides for
    // com.spotify.music. ru.yandex.music and CATEGORY_AUDIO are music.
    val kinds = linkedMapOf(
      "com.android.chrome" to "browser", "org.mozilla.firefox" to "browser", "com.android.chrome.dev" to "other",
      "com.google.android.youtube" to "video", "com.example.movie" to "video", "com.example.tv" to "video",
      "com.spotify.music" to "video", "ru.yandex.music" to "music", "com.example.audio" to "music",
      "com.example.other" to "other",
    )
    // Only the movie package gets playback info whose audio content type is MOVIE, so its kind
    // must come from that.
    kinds.keys.forEach { pkg -> session(pkg, pkg).also { if (pkg == "com.example.movie") shadowOf(it).setPlaybackInfo(movie) } }
    val list = app.call("VishcoPlayer", "getSessions") as List<*>
    assertEquals(kinds, list.associate { (it as Map<*, *>)["packageName"] to it["kind"] })
  }

  @Test
  fun changesSendEventsWhileObserved() {
    val app = host()
    val events = mutableListOf<Any?>()
    // Records each event name followed by its body's title.
    app.onEvent = { _, event, body -> events += event; events += body!!["title"] }
    val c = session("com.example.player", "Song")
    app.startObserving("VishcoPlayer")
    idle()
    events.clear()
    shadowOf(c).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next").build())
    idle()
    shadowOf(c).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING))
    idle()
    // Each change yields a sessions event, whose body has no title, followed by a change event;
    // the playback-state change still reports the title Next.
    assertEquals(listOf("sessions", null, "change", "Next", "sessions", null, "change", "Next"), events)

    app.stopObserving("VishcoPlayer")
    events.clear()
    shadowOf(c).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Later").build())
    idle()
    assertEquals(emptyList<Any?>(), events)
  }

  @Test
  fun listenerServiceStartsAndStopsTheHub() {
    // Reads the real manifest to confirm there is exactly one service, guarded by the
    // notification-listener permission and intent action, and the three permissions in that order.
    val manifest = AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null)
    val declared = manifest.services.single()
    assertEquals(PlayerListenerService::class.java.name, declared.name)
    assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, declared.permission)
    assertEquals(listOf(NotificationListenerService.SERVICE_INTERFACE), declared.intentFilters.single().actions)
    assertEquals(
      listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.INTERNET),
      manifest.usedPermissions,
    )

    session("com.example.player", "Song")
    val got = mutableListOf<Any?>()
    val onTrack: (NowPlayingHub.NowPlaying?) -> Unit = { got += it?.title }
    val onList: (List<NowPlayingHub.NowPlaying>) -> Unit = { got += it.size }
    NowPlayingHub.addListener(onTrack)
    NowPlayingHub.addSessionsListener(onList)
    // Connecting the service publishes a one-session list, then the track Song; disconnecting
    // publishes an empty list, then null, giving [1, Song, 0, null].
    val service = Robolectric.buildService(PlayerListenerService::class.java).create().get()
    service.onListenerConnected()
    idle()
    service.onListenerDisconnected()
    idle()
    NowPlayingHub.removeListener(onTrack)
    NowPlayingHub.removeSessionsListener(onList)
    assertEquals(listOf(1, "Song", 0, null), got)
  }

  @Test
  fun doNotDisturb() {
    val app = host()
    val nm = ctx.getSystemService(NotificationManager::class.java)!!
    // setInterruptionFilter requires notification policy access on Android.
    shadowOf(nm).setNotificationPolicyAccessGranted(true)
    // PRIORITY counts as on and ALL as off, matching DndHub's rule.
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    assertEquals(true, app.call("VishcoPlayer", "isDndOn"))
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    assertEquals(false, app.call("VishcoPlayer", "isDndOn"))

    val dnd = mutableListOf<Any?>()
    app.onEvent = { _, event, body -> if (event == "dnd") dnd += body!!["on"] }
    app.startObserving("VishcoPlayer")
    val service = Robolectric.buildService(PlayerListenerService::class.java).create().get()
    // Filter changes reported to the service reach observers as dnd events: NONE gives true, ALL
    // gives false.
    service.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_NONE)
    service.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL)
    app.stopObserving("VishcoPlayer")
    assertEquals(listOf(true, false), dnd)
  }
}
