/*
 * Exercises VishcoOAuth and VishcoVoice through the host. Spotify authorization is checked from
 * the outgoing intent's extras, and by feeding activity results back with the captured request
 * code; starting a second authorization settles the first as cancelled. Recording reads the
 * module's private recorder by reflection to find its output file, and uses the main looper clock
 * for durations. Playback relies on ShadowMediaPlayer to create, complete and fail players.
 */
package expo.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Looper
import expo.modules.kotlin.exception.Exceptions
import expo.modules.vishcovoice.VoiceException
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OAuthVoiceTest {
  private val spotify = "com.spotify.music"
  private val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
  private val looper = shadowOf(Looper.getMainLooper())

  /**
   * Registers the package plus an activity answering START_AUTH_FLOW in the default category;
   * before this, authorize reports unavailable.
   */
  private fun installSpotify() {
    packages.installPackage(PackageInfo().apply { packageName = spotify })
    val auth = ComponentName(spotify, "$spotify.AuthActivity")
    packages.addActivityIfNotPresent(auth)
    packages.addIntentFilterForActivity(
      auth,
      IntentFilter("com.spotify.sso.action.START_AUTH_FLOW").apply { addCategory(Intent.CATEGORY_DEFAULT) },
    )
  }

  @Test
  fun isInstalled() {
    installSpotify()
    val app = host()
    assertEquals(true, app.call("VishcoOAuth", "isInstalled", spotify))
    assertEquals(false, app.call("VishcoOAuth", "isInstalled", "com.example.absent"))
  }

  @Test
  fun spotifyAuthorize() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val app = host(activity = activity)
    fun authorize() = app.callAsync("VishcoOAuth", "spotifyAuthorize", "cid", "app://cb", listOf("a", "b"), "st", "chal")
    assertEquals(mapOf("type" to "unavailable"), authorize().value)

    installSpotify()
    val first = authorize()
    val started = shadowOf(activity).nextStartedActivityForResult
    // The intent targets the Spotify package and carries the client id, the redirect, response
    // type code, the state, and the PKCE challenge with method S256.
    val extras = started.intent
    assertEquals(
      listOf(spotify, "cid", "app://cb", "code", "st", "chal", "S256"),
      listOf(extras.`package`) + listOf("CLIENT_ID", "REDIRECT_URI", "RESPONSE_TYPE", "STATE", "CODE_CHALLENGE", "CODE_CHALLENGE_METHOD")
        .map { extras.getStringExtra(it) },
    )
    assertArrayEquals(arrayOf("a", "b"), extras.getStringArrayExtra("SCOPES"))
    val rc = started.requestCode
    val reply = Bundle().apply { putString("AUTHORIZATION_CODE", "c1"); putString("STATE", "st") }
    val ok = Intent().putExtra("REPLY", reply)

    val second = authorize()
    assertEquals(mapOf("type" to "cancelled"), first.value)
    // A result for a different request code is ignored and leaves the pending promise open.
    app.onActivityResult(rc + 1, Activity.RESULT_OK, ok)
    assertFalse(second.settled)
    app.onActivityResult(rc, Activity.RESULT_OK, ok)
    assertEquals(mapOf("type" to "code", "code" to "c1", "state" to "st"), second.value)

    // Starts an authorization and answers it at once with the given result code and data.
    fun result(resultCode: Int, data: Intent?) = authorize().also { app.onActivityResult(rc, resultCode, data) }.value
    fun error(e: String) = mapOf("type" to "error", "error" to e)
    // A reply bundle without AUTHORIZATION_CODE maps to missing_code and a cancel to cancelled; a
    // custom result maps to its ERROR extra, or to unknown when none is given.
    assertEquals(error("missing_code"), result(Activity.RESULT_OK, Intent().putExtra("REPLY", Bundle())))
    assertEquals(mapOf("type" to "cancelled"), result(Activity.RESULT_CANCELED, null))
    assertEquals(error("denied"), result(Activity.RESULT_FIRST_USER, Intent().putExtra("ERROR", "denied")))
    assertEquals(error("unknown"), result(Activity.RESULT_FIRST_USER, null))

    // Without a current activity the call rejects with MissingActivity.
    val none = host().callAsync("VishcoOAuth", "spotifyAuthorize", "cid", "app://cb", listOf("a"), "st", "chal")
    assertTrue(none.error is Exceptions.MissingActivity)
  }

  @Test
  fun recording() {
    val app = host(Device("voice"))
    val voice = app.module("VishcoVoice")
    lateinit var recorder: MediaRecorder
    fun start(): File {
      app.call("VishcoVoice", "startRecording")
      recorder = voice.javaClass.getDeclaredField("recorder").apply { isAccessible = true }.get(voice) as MediaRecorder
      return File(shadowOf(recorder).outputPath)
    }
    // Stopping when nothing is recording returns null.
    assertNull(app.call("VishcoVoice", "stopRecording"))

    val file = start()
    file.writeBytes(ByteArray(100))
    // The reported duration follows the looper clock: 1500 ms of idle gives durationMs 1500, and
    // the file stays in place.
    looper.idleFor(Duration.ofMillis(1500))
    assertEquals(mapOf("uri" to "file://${file.absolutePath}", "durationMs" to 1500L), app.call("VishcoVoice", "stopRecording"))
    assertTrue(file.exists())

    val capped = start()
    capped.writeBytes(ByteArray(100))
    // The max-duration info arrives at 59,900 ms; five more seconds pass, but durationMs stays
    // 59,900.
    looper.idleFor(Duration.ofMillis(59_900))
    shadowOf(recorder).infoListener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals(59_900L, (app.call("VishcoVoice", "stopRecording") as Map<*, *>)["durationMs"])

    // A zero-byte recording returns null and its file is deleted; cancelRecording deletes the file
    // as well.
    val empty = start()
    empty.writeBytes(ByteArray(0))
    assertNull(app.call("VishcoVoice", "stopRecording"))
    assertFalse(empty.exists())

    val cancelled = start()
    cancelled.writeBytes(ByteArray(100))
    app.call("VishcoVoice", "cancelRecording")
    assertFalse(cancelled.exists())
  }

  @Test
  fun playback() {
    val app = host(Device("voice"))
    val events = mutableListOf<List<Any?>>()
    app.onEvent = { module, event, body -> events += listOf(module, event, body) }
    val players = mutableListOf<MediaPlayer>()
    // Collects each MediaPlayer as it is created, so later steps can drive them by index.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    // Registers the source as 1000 ms long with no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/v/a.m4a"), ShadowMediaPlayer.MediaInfo(1000, 0))
    val uri = "file:///v/a.m4a"
    val end = listOf("VishcoVoice", "onPlaybackEnd", mapOf("uri" to uri))

    // The play promise settles only after the looper runs the preparation; completion then emits
    // onPlaybackEnd with the uri.
    val played = app.callAsync("VishcoVoice", "play", uri)
    assertFalse(played.settled)
    looper.idle()
    assertTrue(played.settled && played.error == null)
    shadowOf(players[0]).invokeCompletionListener()
    assertEquals(listOf(end), events)

    val failed = app.callAsync("VishcoVoice", "play", uri)
    // A playback error rejects with VoiceException and still emits onPlaybackEnd.
    shadowOf(players[1]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
    assertTrue(failed.error is VoiceException)
    assertEquals(listOf(end, end), events)

    app.callAsync("VishcoVoice", "play", uri)
    looper.idle()
    // stop releases the player, leaving it in the END state.
    app.call("VishcoVoice", "stop")
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[2]).state)

    // Stopped while still preparing: the promise settles, not left hanging.
    val interrupted = app.callAsync("VishcoVoice", "play", uri)
    app.call("VishcoVoice", "stop")
    assertTrue(interrupted.error is VoiceException)

    // An unknown source fails in setDataSource; that player is released too.
    val unknown = app.callAsync("VishcoVoice", "play", "file:///v/none.m4a")
    assertTrue(unknown.error is VoiceException)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
  }
}
