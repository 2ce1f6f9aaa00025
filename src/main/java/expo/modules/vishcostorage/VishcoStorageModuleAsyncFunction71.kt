package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction71 : () -> KType {
  /**
   * Non-nullable String KType; editing it alters this argument's declared type.
   */
  override fun invoke(): KType = typeOf<String>()
}
