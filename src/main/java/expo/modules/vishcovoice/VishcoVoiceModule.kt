/*
 * Records microphone audio into an AAC .m4a file in the app cache and plays audio back with
 * MediaPlayer for the VishcoVoice JavaScript module. startRecording opens a recorder capped at 60
 * s, and stopRecording or cancelRecording closes it; stopRecording returns the file uri and the
 * duration. The shared fields hold at most one recorder and one player, and each start call first
 * releases the earlier one. The play promise resolves when preparation finishes and rejects on
 * error or if the player is released while still preparing. onPlaybackEnd fires when playback
 * completes or fails.
 */
package expo.modules.vishcovoice

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class VishcoVoiceModule : Module() {

  /**
   * Set only between a successful startRecording and the next stop, cancel or destroy.
   */
  private var recorder: MediaRecorder? = null
  private var recordFile: File? = null
  private var player: MediaPlayer? = null
  // The promise of a play() whose player is still preparing; rejected if that player is released.
  private var preparing: Promise? = null

  // Время старта записи + признак автоматической остановки по лимиту.
  private var recordStartedAt = 0L
  /**
   * Set by the info listener when the 60 s cap ends the recording, so stopRecording skips stop()
   * and uses the stored duration instead.
   */
  private var autoStopped = false
  private var autoStoppedDuration = 0L

  /**
   * Throws when the React context is gone, so startRecording fails before any file or recorder is
   * created.
   */
  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Rejects a still-pending play() promise so an interrupted caller is not left waiting. Release
   * errors are swallowed so the fields are always cleared.
   */
  private fun releasePlayer() {
    preparing?.reject(VoiceException("Воспроизведение прервано"))
    preparing = null
    try {
      player?.release()
    } catch (_: Exception) {
    }
    player = null
  }

  private fun releaseRecorder() {
    try {
      recorder?.release()
    } catch (_: Exception) {
    }
    recorder = null
  }

  override fun definition() = ModuleDefinition {
    Name("VishcoVoice")

    Events("onPlaybackEnd")

    Function("startRecording") {
      releaseRecorder()
      val ctx = context
      val file = File(ctx.cacheDir, "moment-voice-${System.currentTimeMillis()}.m4a")

      // API 31 (S) and newer use the context constructor, and older versions use the deprecated
      // no-argument one.
      val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(ctx)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }
      // If any setup step throws, the half-built recorder is released and the module fields keep
      // their previous values.
      try {
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioChannels(1)
        r.setAudioSamplingRate(44100)
        r.setAudioEncodingBitRate(64000)
        // Лимит записи 60 c: по его достижении recorder сам сообщает
        // MAX_DURATION_REACHED — запоминаем фактическую длительность.
        r.setMaxDuration(60000)
        r.setOnInfoListener { _, what, _ ->
          if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // For example, a start at 1000 ms elapsed and a cap reached at 61020 ms give 60020 ms,
            // which stopRecording later clamps to 60000.
            autoStoppedDuration = SystemClock.elapsedRealtime() - recordStartedAt
            autoStopped = true
          }
        }
        r.setOutputFile(file.absolutePath)
        r.prepare()
        r.start()
      } catch (e: Exception) {
        try {
          r.release()
        } catch (_: Exception) {
        }
        throw VoiceException("Не удалось включить микрофон: ${e.message}")
      }

      recorder = r
      recordFile = file
      // The start time is taken after start(), so setup time is not counted.
      recordStartedAt = SystemClock.elapsedRealtime()
      autoStopped = false
    }

    // Возвращает { uri, durationMs } или null если записи не велось.
    Function("stopRecording") {
      val r = recorder ?: return@Function null
      val file = recordFile
      // Если recorder сам остановился по лимиту — берём длительность, сохранённую в onInfo.
      val actualDuration = if (autoStopped) {
        autoStoppedDuration
      } else {
        SystemClock.elapsedRealtime() - recordStartedAt
      }
      // A recording that was stopped automatically counts as stopped without calling stop() again.
      var stopped = autoStopped
      if (!stopped) {
        try {
          r.stop()
          stopped = true
        } catch (_: Exception) {
          // неудачный stop() — файл ниже удаляется
        }
      }
      autoStopped = false
      releaseRecorder()
      recordFile = null

      // A file is returned only if it was stopped and is not empty. Otherwise it is deleted and
      // JavaScript receives null.
      if (stopped && file != null && file.exists() && file.length() > 0) {
        // Длительность не больше лимита записи в 60 c.
        mapOf("uri" to "file://${file.absolutePath}", "durationMs" to actualDuration.coerceAtMost(60000L))
      } else {
        file?.delete()
        null
      }
    }

    Function("cancelRecording") {
      try {
        // Errors from stop() are ignored so that release and file deletion still run.
        recorder?.stop()
      } catch (_: Exception) {
      }
      releaseRecorder()
      recordFile?.delete()
      recordFile = null
    }

    AsyncFunction("play") { uri: String, promise: Promise ->
      releasePlayer()
      val p = MediaPlayer()
      // Ensures the promise settles only once, whichever of the prepared or error listeners runs
      // first.
      var settled = false
      try {
        p.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        if (uri.startsWith("file://")) {
          p.setDataSource(uri.removePrefix("file://"))
        } else {
          p.setDataSource(uri)
        }
        p.setOnCompletionListener {
          releasePlayer()
          sendEvent("onPlaybackEnd", mapOf("uri" to uri))
        }
        p.setOnPreparedListener {
          it.start()
          if (!settled) {
            settled = true
            preparing = null
            promise.resolve(null)
          }
        }
        // Returning true marks the error as handled, so the completion listener does not also
        // fire.
        p.setOnErrorListener { _, what, _ ->
          // This promise is rejected below with the error, not as released.
          preparing = null
          releasePlayer()
          sendEvent("onPlaybackEnd", mapOf("uri" to uri))
          if (!settled) {
            settled = true
            promise.reject(VoiceException("Не удалось проиграть голосовое ($what)"))
          }
          true
        }
        player = p
        p.prepareAsync()
        // Lets a later play or stop reject this promise while preparation is still pending. The
        // prepared listener clears it again.
        preparing = promise
      } catch (e: Exception) {
        // A failure before the player is stored (setDataSource) leaves it to be released here.
        if (player !== p) p.release()
        releasePlayer()
        promise.reject(VoiceException("Не удалось проиграть голосовое: ${e.message}"))
      }
    }

    Function("stop") {
      releasePlayer()
    }

    // Frees both native objects when the module is destroyed.
    OnDestroy {
      releaseRecorder()
      releasePlayer()
    }
  }
}
