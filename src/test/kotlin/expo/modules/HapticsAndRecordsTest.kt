/*
 * Checks that VishcoHaptics turns JS number lists into vibrator calls, observed through
 * Robolectric's vibrator shadow. It also checks that SubtitleTrack.fromFormat maps a media3
 * Format's id, language, label and selection flags, and returns null when the id or the language
 * is missing.
 */
package expo.modules

import android.content.Context
import android.os.VibratorManager
import androidx.media3.common.C
import androidx.media3.common.Format
import expo.modules.video.records.SubtitleTrack
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HapticsAndRecordsTest {
  private val vibrator =
    (RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator

  @Test
  fun vibrateWaveAndCancel() {
    val app = host()
    app.call("VishcoHaptics", "vibrate", listOf(0.0, 100.0, 50.0, 100.0))
    assertArrayEquals(longArrayOf(0, 100, 50, 100), shadowOf(vibrator).pattern)

    shadowOf(vibrator).setHasAmplitudeControl(true)
    // With amplitude control, the timings pass through unchanged as the pattern.
    app.call("VishcoHaptics", "vibrateWave", listOf(100.0, 200.0), listOf(0.0, 255.0))
    assertArrayEquals(longArrayOf(100, 200), shadowOf(vibrator).pattern)

    shadowOf(vibrator).setHasAmplitudeControl(false)
    // Without amplitude control, nonzero-amplitude steps merge into one on-span: 100 off, then 200
    // at 255 and 50 at 128 become 250 on, then 30 off, giving [100, 250, 30].
    app.call("VishcoHaptics", "vibrateWave", listOf(100.0, 200.0, 50.0, 30.0), listOf(0.0, 255.0, 128.0, 0.0))
    assertArrayEquals(longArrayOf(100, 250, 30), shadowOf(vibrator).pattern)

    // Two timings with one amplitude start nothing, so the previous pattern is still recorded.
    app.call("VishcoHaptics", "vibrateWave", listOf(100.0, 200.0), listOf(255.0))
    assertArrayEquals(longArrayOf(100, 250, 30), shadowOf(vibrator).pattern)

    app.call("VishcoHaptics", "cancel")
    assertFalse(shadowOf(vibrator).isVibrating)
  }

  @Test
  fun subtitleTrackFromFormat() {
    val format = Format.Builder().setId("3").setLanguage("en").setLabel("English CC")
      .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
    val track = SubtitleTrack.fromFormat(format)!!
    // The label comes out as English, while name keeps the Format's label, English CC.
    assertEquals(listOf("3", "en", "English", "English CC"), listOf(track.id, track.language, track.label, track.name))
    assertTrue(track.isDefault)
    assertFalse(track.autoSelect)
    assertTrue(SubtitleTrack.fromFormat(format.buildUpon().setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT).build())!!.autoSelect)
    assertNull(SubtitleTrack.fromFormat(format.buildUpon().setId(null).build()))
    assertNull(SubtitleTrack.fromFormat(format.buildUpon().setLanguage(null).build()))
  }
}
