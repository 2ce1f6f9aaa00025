/*
 * Exposes the device vibrator to JavaScript as the VishcoHaptics module, with functions to play a
 * timing pattern, play a pattern with per-segment amplitudes, or cancel. Each call looks up the
 * vibrator again through the getter, then sends the effect through play, which tags it as a
 * notification with the attribute type the OS version supports.
 */
package expo.modules.vishcohaptics

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VishcoHapticsModule : Module() {
  @Suppress("DEPRECATION")
  private val vibrator: Vibrator
    get() {
      // The getter runs on every access and throws if the React context is gone.
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
      } else {
        ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      }
    }

  @Suppress("DEPRECATION")
  private fun play(v: Vibrator, effect: VibrationEffect) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      v.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION))
    } else {
      v.vibrate(effect, AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build())
    }
  }

  override fun definition() = ModuleDefinition {
    Name("VishcoHaptics")

    Function("vibrate") { pattern: List<Long> ->
      val v = vibrator
      if (!v.hasVibrator()) return@Function
      // The timings alternate between off and on, starting with off, and a repeat index of -1
      // plays the pattern once.
      play(v, VibrationEffect.createWaveform(pattern.toLongArray(), -1))
    }

    Function("vibrateWave") { pattern: List<Long>, amplitudes: List<Int> ->
      val v = vibrator
      // Lists that are empty or of different lengths are ignored without error.
      if (!v.hasVibrator() || pattern.size != amplitudes.size || pattern.isEmpty()) return@Function
      val effect = if (v.hasAmplitudeControl()) {
        VibrationEffect.createWaveform(pattern.toLongArray(), amplitudes.toIntArray(), -1)
      } else {
        // Without amplitude control, merge consecutive on/off segments into alternating off/on timings
        val timings = mutableListOf<Long>(0)
        // Segments with the same on or off state add onto the last timing. For example, pattern
        // [100,50,200] with amplitudes [0,0,255] gives [150,200].
        var lastActive = false
        for (i in pattern.indices) {
          val active = amplitudes[i] > 0
          if (active == lastActive) {
            timings[timings.size - 1] += pattern[i]
          } else {
            timings.add(pattern[i])
            lastActive = active
          }
        }
        VibrationEffect.createWaveform(timings.toLongArray(), -1)
      }
      play(v, effect)
    }

    Function("cancel") {
      vibrator.cancel()
    }
  }
}
