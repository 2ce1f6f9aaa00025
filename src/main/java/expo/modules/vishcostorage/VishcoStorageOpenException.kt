package expo.modules.vishcostorage

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown when opening vishco-storage fails, e.g. because the lock is held by another process.
 */
class VishcoStorageOpenException :
  CodedException("Failed to open vishco-storage (lock held by another process, or storage init failed)")
