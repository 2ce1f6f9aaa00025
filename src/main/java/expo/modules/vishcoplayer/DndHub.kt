/*
 * Fans out Do Not Disturb changes: publish turns a raw interruption filter into on or off and
 * calls each registered listener, while isOn(Context) reads the system's current filter on demand.
 */
package expo.modules.vishcoplayer

import android.app.NotificationManager
import android.content.Context

/**
 * Режим «Не беспокоить»: включён, когда фильтр прерываний задан и отличен от
 * INTERRUPTION_FILTER_ALL. Состояние приходит от [PlayerListenerService].
 */
object DndHub {
  private val listeners = LinkedHashSet<(Boolean) -> Unit>()

  private fun isOn(interruptionFilter: Int): Boolean =
    interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN &&
      interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL

  /** Текущий фильтр системы. */
  fun isOn(ctx: Context): Boolean =
    isOn((ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).currentInterruptionFilter)

  fun publish(interruptionFilter: Int) {
    val on = isOn(interruptionFilter)
    // Listeners run on a copy taken under the lock, so a callback may add or remove listeners
    // without deadlock or concurrent modification.
    synchronized(listeners) { listeners.toList() }.forEach { it(on) }
  }

  fun addListener(l: (Boolean) -> Unit) {
    synchronized(listeners) { listeners.add(l) }
  }
  fun removeListener(l: (Boolean) -> Unit) {
    synchronized(listeners) { listeners.remove(l) }
  }
}
