package expo.modules.video.records

import androidx.media3.common.C
import androidx.media3.common.Format

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

import java.io.Serializable
import java.util.Locale

@OptimizedRecord
public class SubtitleTrack(
  @Field
  var id: String,

  @Field
  var language: String?,

  @Field
  var label: String?,

  @Field
  var name: String?,

  @Field
  var isDefault: Boolean,

  @Field
  var autoSelect: Boolean
) : Record, Serializable {

  public companion object {
    /**
     * Converts native [Format] from the player into public [SubtitleTrack].
     */
    public fun fromFormat(subtitleFormat: Format?): SubtitleTrack? {
      if (subtitleFormat == null) {
        return null
      }

      // A format lacking an id or a language yields no track at all, so callers get null rather
      // than a partial record.
      val id = subtitleFormat.id ?: return null
      // The label below is this language's display name in the default locale, e.g. "en" gives
      // "English" under an English locale.
      val language = subtitleFormat.language ?: return null

      // Selection flags: bit value 1 marks the default track, 4 marks auto-selection
      return SubtitleTrack(
        id = id,
        language = language,
        label = Locale(language).displayLanguage,
        name = subtitleFormat.label,
        isDefault = (subtitleFormat.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0,
        autoSelect = (subtitleFormat.selectionFlags and C.SELECTION_FLAG_AUTOSELECT) != 0
      )
    }
  }
}
