/*
 * Bridges media "now playing" state and Do Not Disturb state from the Android side to JavaScript
 * as an Expo module. Reads go through NowPlayingHub and DndHub; toMap flattens each NowPlaying
 * record into a map for JS. While JS observes events, the three stored callbacks are registered
 * with the hubs and push "change", "sessions" and "dnd" events. They are unregistered when
 * observation stops. Other functions check and open the notification-listener access settings that
 * PlayerListenerService depends on.
 */
package expo.modules.vishcoplayer

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VishcoPlayerModule : Module() {

  /**
   * Kept as a field so OnStartObserving and OnStopObserving pass the same function instance to add
   * and remove.
   */
  private val onChange: (NowPlayingHub.NowPlaying?) -> Unit = { np ->
    sendEvent("change", toMap(np))
  }

  /**
   * Every session goes through toMap and is wrapped under the "list" key.
   */
  private val onSessions: (List<NowPlayingHub.NowPlaying>) -> Unit = { list ->
    sendEvent("sessions", mapOf("list" to list.map { toMap(it) }))
  }

  // Forwards Do Not Disturb state changes to JS.
  private val onDnd: (Boolean) -> Unit = { on ->
    sendEvent("dnd", mapOf("on" to on))
  }

  private fun toMap(np: NowPlayingHub.NowPlaying?): Map<String, Any?> = if (np == null) {
    // No media: only a null title is reported.
    mapOf("title" to null)
  } else {
    // Position, duration and timestamp are Long values and are sent as Double.
    mapOf(
      "title" to np.title, "artist" to np.artist, "album" to np.album,
      "packageName" to np.packageName, "playerName" to np.playerName,
      "artUri" to np.artUri, "positionMs" to np.positionMs.toDouble(),
      "durationMs" to np.durationMs.toDouble(), "playing" to np.playing,
      "updatedAt" to np.updatedAt.toDouble(),
      "kind" to np.kind, "mediaUri" to np.mediaUri, "mediaId" to np.mediaId,
    )
  }

  override fun definition() = ModuleDefinition {
    Name("VishcoPlayer")

    // These names must match the ones passed to sendEvent in the callbacks above.
    Events("change", "dnd", "sessions")

    // Current system Do Not Disturb state.
    Function("isDndOn") {
      DndHub.isOn(
        appContext.reactContext ?: throw Exceptions.ReactContextLost()
      )
    }

    Function("isAccessGranted") {
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      // Access counts as granted only when this app's own package is among the enabled
      // notification listener packages.
      NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
    }

    Function("openAccessSettings") {
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      // Make sure the listener service component is enabled before sending the
      // user to grant notification access; failures are ignored.
      try {
        ctx.packageManager.setComponentEnabledSetting(
          ComponentName(ctx, PlayerListenerService::class.java),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP
        )
      } catch (_: Exception) {}
      // Android 11+: open the notification access page scoped to this app's
      // listener. If the device rejects the deep link, fall back to the plain list.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The detail page is pointed at PlayerListenerService through its flattened component
        // name.
        Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").putExtra(
          "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
          ComponentName(ctx, PlayerListenerService::class.java).flattenToString()
        )
      } else {
        Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
      }
      // The context here is not an Activity, so a new task is required to start the settings
      // screen.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        ctx.startActivity(intent)
      } catch (_: Exception) {
        // If this fallback also throws, the exception is not caught and reaches the JS caller.
        ctx.startActivity(
          Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
    }

    Function("getSessions") {
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      // The hub is started before it is read, so these calls work even when nothing is observing
      // events.
      NowPlayingHub.start(ctx)
      NowPlayingHub.all.map { toMap(it) }
    }

    Function("getNowPlaying") {
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      NowPlayingHub.start(ctx)
      toMap(NowPlayingHub.current)
    }

    OnStartObserving {
      // When the React context is gone, starting the hub is skipped but the listeners are still
      // registered.
      appContext.reactContext?.let { NowPlayingHub.start(it) }
      NowPlayingHub.addListener(onChange)
      NowPlayingHub.addSessionsListener(onSessions)
      DndHub.addListener(onDnd)
    }

    OnStopObserving {
      NowPlayingHub.removeListener(onChange)
      NowPlayingHub.removeSessionsListener(onSessions)
      DndHub.removeListener(onDnd)
    }
  }
}
