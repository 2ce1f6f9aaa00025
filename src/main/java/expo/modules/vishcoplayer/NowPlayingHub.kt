/*
 * Tracks the device's active media sessions and turns each session's metadata and playback state
 * into NowPlaying snapshots that are pushed to registered listeners. start subscribes to session
 * changes and rebind attaches a callback to every controller. Each session change or callback ends
 * in recompute, which publishes the list of titled sessions first and then the primary one.
 * Session work runs on the main-looper handler, the two listener sets are guarded by their own
 * locks, and current/all are volatile so other threads can read the latest snapshot. stop removes
 * the subscriptions and publishes empty results.
 */
package expo.modules.vishcoplayer

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Live "now playing": сводка читается из активных медиа-сессий (MediaSessionManager),
 * а не из уведомлений. Сессия даёт позицию/длительность, play-state, артиста и обложку.
 */
object NowPlayingHub {
  /**
   * One session snapshot. positionMs is already extrapolated to the moment the snapshot was built
   * (updatedAt, wall-clock ms), durationMs is 0 when metadata has no duration, and artUri is null
   * unless an https URI was found.
   */
  data class NowPlaying(
    val title: String,
    val artist: String,
    val album: String,
    val packageName: String,
    val playerName: String,
    val artUri: String?,
    val positionMs: Long,
    val durationMs: Long,
    val playing: Boolean,
    val updatedAt: Long,
    // классификация источника (см. classify): music | video | browser | other.
    val kind: String = "other",
    val mediaUri: String = "",
    val mediaId: String = "",
  )

  /**
   * Set only by a successful start; while it is null, labelOf returns the bare package name and
   * classify gets no app category.
   */
  private var appContext: Context? = null
  /**
   * start, stop, the session-change listener and every controller callback run on this handler, so
   * manager and controllers are changed from one thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Insertion-ordered, so listeners are called in the order they were added; adding the same
   * lambda instance twice has no effect.
   */
  private val listeners = LinkedHashSet<(NowPlaying?) -> Unit>()
  /**
   * Last published primary snapshot: null before start, after stop, or when no session has a
   * title.
   */
  @Volatile
  var current: NowPlaying? = null
    private set
  // все активные медиа-сессии с заголовком, а не только основная.
  private val sessionListeners = LinkedHashSet<(List<NowPlaying>) -> Unit>()
  /**
   * Every titled session in controller order; empty until the first recompute and again after
   * stop.
   */
  @Volatile
  var all: List<NowPlaying> = emptyList()
    private set

  /**
   * Non-null means setup succeeded; start checks it to stay idempotent and stop clears it.
   */
  private var manager: MediaSessionManager? = null
  private var component: ComponentName? = null
  /**
   * Keeps each controller with the exact callback registered on it so unbindAll can unregister it;
   * the order follows the session list and decides ties in recompute.
   */
  private val controllers = ArrayList<Pair<MediaController, MediaController.Callback>>()

  /**
   * Receives the full current list on the main handler; a null list is treated as empty, which
   * unbinds everything and publishes empty results.
   */
  private val sessionsChanged = MediaSessionManager.OnActiveSessionsChangedListener { list ->
    rebind(list.orEmpty())
  }

  /** Пакеты-браузеры. Запись совпадает с пакетом целиком, а запись с точкой на конце —
   *  ещё и как префикс (`com.chrome.` → com.chrome.beta, `org.mozilla.` — любой Firefox). */
  private val BROWSERS = listOf(
    "com.android.chrome", "com.chrome.",
    "com.google.android.apps.chrome", "org.chromium.", "org.mozilla.",
    "com.yandex.browser", "com.yandex.searchapp", "com.opera.", "com.brave.browser",
    "com.microsoft.emmx", "com.sec.android.app.sbrowser", "com.vivaldi.browser",
    "com.duckduckgo.mobile.android", "com.kiwibrowser.browser", "com.UCMobile",
    "com.uc.browser.", "com.android.browser", "com.mi.globalbrowser", "com.huawei.browser",
    "org.torproject.", "mark.via", "com.ecosia.android", "com.cloudmosa.puffinFree",
    "acr.browser.",
  )
  /** Видео-сервисы: их сессии всегда считаются видео. */
  private val VIDEO_APPS = setOf(
    "com.google.android.youtube", "com.google.android.apps.youtube.kids",
    "com.netflix.mediaclient", "ru.kinopoisk", "ru.ivi.client", "ru.more.play",
    "ru.okko.tv", "ru.rutube.app", "com.vk.vkvideo", "com.amazon.avod.thirdpartyclient",
    "com.disney.disneyplus", "tv.twitch.android.app", "com.zhiliaoapp.musically",
    "com.ss.android.ugc.trill", "ru.yandex.video", "ru.yandex.yandexvideo",
    "com.hbo.hbonow", "com.google.android.videos", "ru.start.android", "ru.premier.tv",
    "ru.wink", "ru.mts.mtstv",
  )
  /** Музыкальные приложения: их сессии считаются музыкой, если ни тип контента сессии,
   *  ни категория приложения не указывают на видео. */
  private val MUSIC_APPS = setOf(
    "com.spotify.music", "ru.yandex.music", "com.google.android.apps.youtube.music",
    "com.vkontakte.android", "com.deezer.android", "com.apple.android.music",
    "com.soundcloud.android", "com.aspiro.tidal", "com.amazon.mp3",
    "com.maxmpz.audioplayer", "com.sec.android.app.music", "com.google.android.music",
    "com.miui.player", "com.huawei.music", "com.zvooq.openplay", "com.my.mail.music",
    "org.videolan.vlc", "com.musicolet", "code.name.monkey.retromusic", "com.kanetik.music",
    "ru.zvuk", "com.boom.mobile",
  )

  /** Классифицировать источник медиа-сессии: music | video | browser | other.
   *  Порядок: браузеры, затем видео-сервисы, затем тип контента сессии (фильм → видео),
   *  затем категория приложения (видео → видео), и лишь потом [MUSIC_APPS] или
   *  аудио-категория → музыка. */
  private fun classify(c: MediaController): String {
    val pkg = c.packageName
    // Example: org.mozilla.firefox matches the prefix entry org.mozilla., while com.android.chrome
    // matches only that exact package, because the entry has no trailing dot.
    if (BROWSERS.any { b -> pkg == b || (b.endsWith(".") && pkg.startsWith(b)) }) return "browser"
    if (VIDEO_APPS.contains(pkg)) return "video"
    // Only CONTENT_TYPE_MOVIE decides anything here; other content types, missing playback info or
    // an exception all fall through to the category checks.
    val ctype = try {
      c.playbackInfo?.audioAttributes?.contentType?.let { t ->
        when (t) {
          AudioAttributes.CONTENT_TYPE_MOVIE -> "video"
          else -> null
        }
      }
    } catch (_: Exception) { null }
    if (ctype != null) return ctype
    val cat = try {
      // App categories exist only from API 26; on older devices, or without appContext, cat is
      // null and only MUSIC_APPS can yield music.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appContext?.packageManager
          ?.getApplicationInfo(pkg, 0)?.category else null
    } catch (_: Exception) { null }
    if (cat == ApplicationInfo.CATEGORY_VIDEO) return "video"
    // Example: org.videolan.vlc playing with a movie content type has already returned video
    // above, so it reaches this line only when nothing points to video.
    if (MUSIC_APPS.contains(pkg) || cat == ApplicationInfo.CATEGORY_AUDIO) return "music"
    return "other"
  }

  /**
   * Returns null when metadata is missing or the trimmed title is empty, which matches the
   * blank-title filter in recompute.
   */
  private fun describe(c: MediaController): NowPlaying? {
    val md = c.metadata ?: return null
    val title = md.getString(MediaMetadata.METADATA_KEY_TITLE)?.trim().orEmpty()
    if (title.isEmpty()) return null
    // The album artist is used only when the artist key is absent; if both are missing the result
    // is an empty string.
    val artist = (md.getString(MediaMetadata.METADATA_KEY_ARTIST)
      ?: md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST))?.trim().orEmpty()
    val album = md.getString(MediaMetadata.METADATA_KEY_ALBUM)?.trim().orEmpty()
    // обложка — первая https-ссылка среди ключей с картинкой, остальные отбрасываем.
    val art = listOf(
      MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
      MediaMetadata.METADATA_KEY_ART_URI,
      MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
    ).mapNotNull { md.getString(it) }.firstOrNull { it.startsWith("https://") }
    // A missing duration key reads as 0 and negatives clamp to 0, so 0 means unknown.
    val duration = md.getLong(MediaMetadata.METADATA_KEY_DURATION).coerceAtLeast(0L)
    val st = c.playbackState
    val playing = st?.state == PlaybackState.STATE_PLAYING
    var position = st?.position ?: 0L
    // Example: position 60000 reported at elapsedRealtime 100000, now 103000, speed 1.5 gives
    // 60000 + 3000*1.5 = 64500. Paused sessions keep their reported position.
    if (playing && st != null && st.lastPositionUpdateTime > 0) {
      // адвансим позицию от момента обновления: сессия шлёт её нечасто.
      position += ((SystemClock.elapsedRealtime() - st.lastPositionUpdateTime) * st.playbackSpeed).toLong()
    }
    // Clamps only when the duration is known: 64500 against a 60000 duration becomes 60000. With
    // duration 0 only the lower bound below applies.
    if (duration > 0) position = position.coerceIn(0L, duration)
    val pkg = c.packageName
    return NowPlaying(
      title = title,
      artist = artist,
      album = album,
      packageName = pkg,
      playerName = labelOf(pkg),
      artUri = art,
      positionMs = position.coerceAtLeast(0L),
      durationMs = duration,
      playing = playing,
      updatedAt = System.currentTimeMillis(),
      kind = classify(c),
      mediaUri = md.getString(MediaMetadata.METADATA_KEY_MEDIA_URI) ?: "",
      mediaId = md.getString(MediaMetadata.METADATA_KEY_MEDIA_ID) ?: "",
    )
  }

  /**
   * Any lookup exception, or a null appContext, yields the raw package name.
   */
  private fun labelOf(pkg: String): String = try {
    appContext?.packageManager?.let { pm ->
      pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } ?: pkg
  } catch (_: Exception) { pkg }

  /**
   * current is assigned before listeners run, so a listener reading current sees the new value.
   * Listeners are invoked from a copy outside the lock, so they may add or remove listeners.
   */
  private fun publish(np: NowPlaying?) {
    current = np
    synchronized(listeners) { listeners.toList() }.forEach { it(np) }
  }

  private fun publishAll(list: List<NowPlaying>) {
    all = list
    synchronized(sessionListeners) { sessionListeners.toList() }.forEach { it(list) }
  }

  /**
   * Registering does not replay the present state; callers read current or all for that.
   */
  fun addListener(l: (NowPlaying?) -> Unit) {
    synchronized(listeners) { listeners.add(l) }
  }
  fun removeListener(l: (NowPlaying?) -> Unit) {
    synchronized(listeners) { listeners.remove(l) }
  }
  fun addSessionsListener(l: (List<NowPlaying>) -> Unit) {
    synchronized(sessionListeners) { sessionListeners.add(l) }
  }
  fun removeSessionsListener(l: (List<NowPlaying>) -> Unit) {
    synchronized(sessionListeners) { sessionListeners.remove(l) }
  }

  /** Вызывается сервисом слушателя, когда он подключён. Идемпотентно. */
  fun start(ctx: Context) {
    // Posted to main so setup is serialized with stop and the callbacks. manager is assigned only
    // after both calls succeed, so a SecurityException leaves it null and a later start retries.
    main.post {
      if (manager != null) return@post
      val app = ctx.applicationContext
      val mgr = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
      val comp = ComponentName(app, PlayerListenerService::class.java)
      try {
        val initial = mgr.getActiveSessions(comp)
        mgr.addOnActiveSessionsChangedListener(sessionsChanged, comp, main)
        manager = mgr
        component = comp
        appContext = app
        rebind(initial)
      } catch (_: SecurityException) {
        // Без доступа к уведомлениям getActiveSessions падает — повторный start пройдёт, когда доступ дадут.
      }
    }
  }

  fun stop() {
    // Runs after any pending posted start, then clears the list and the primary snapshot so both
    // listener kinds see the empty state.
    main.post {
      manager?.removeOnActiveSessionsChangedListener(sessionsChanged)
      unbindAll()
      manager = null
      publishAll(emptyList())
      publish(null)
    }
  }

  /**
   * Unbinding first makes controllers mirror the given list exactly; recompute runs even for an
   * empty list so listeners get cleared.
   */
  private fun rebind(sessions: List<MediaController>) {
    unbindAll()
    sessions.forEach { c ->
      val cb = object : MediaController.Callback() {
        // Every event recomputes the whole state from all controllers, not only the one that
        // changed.
        override fun onPlaybackStateChanged(state: PlaybackState?) = recompute()
        override fun onMetadataChanged(metadata: MediaMetadata?) = recompute()
        override fun onSessionDestroyed() = recompute()
      }
      c.registerCallback(cb, main)
      controllers.add(c to cb)
    }
    recompute()
  }

  private fun unbindAll() {
    controllers.forEach { (c, cb) -> c.unregisterCallback(cb) }
    controllers.clear()
  }

  /** Основная сводка = первая воспроизводящая сессия с заголовком; иначе первая с заголовком. */
  private fun recompute() {
    // Example: A paused titled, B playing titled, C untitled gives titled [A, B], active B, and
    // all holds snapshots of A and B. The active one is described a second time, so it gets its
    // own updatedAt.
    val titled = controllers.map { it.first }.filter { !it.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).isNullOrBlank() }
    val active = titled.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: titled.firstOrNull()
    // все сессии с заголовком, не только основная.
    val sessions = titled.mapNotNull { describe(it) }
    publishAll(sessions)
    publish(active?.let { describe(it) })
  }
}
