package expo.modules.vishcoplayer

/**
 * Сервис слушателя уведомлений: поднимается после разрешения «доступ к уведомлениям»,
 * запускает [NowPlayingHub] при подключении и останавливает при отключении,
 * а также передаёт режим «Не беспокоить» в [DndHub].
 */
class PlayerListenerService : android.service.notification.NotificationListenerService() {
  override fun onInterruptionFilterChanged(interruptionFilter: Int) {
    DndHub.publish(interruptionFilter)
  }
  override fun onListenerConnected() {
    super.onListenerConnected()
    // Connection means notification access is granted, so a start that failed without access
    // succeeds here.
    NowPlayingHub.start(applicationContext)
  }
  override fun onListenerDisconnected() {
    // Stop clears the manager, letting the next connection start afresh.
    NowPlayingHub.stop()
    super.onListenerDisconnected()
  }
}
