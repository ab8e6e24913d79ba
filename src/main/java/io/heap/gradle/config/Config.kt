/*
 * Holds Heap settings read from a Gradle container's ext properties, keeping each one nullable so
 * an unset value can be told apart from an explicit one. from reads six keys from the container's
 * extra properties, casts each one to its expected type and rejects auto-init without an
 * environment id. merge layers one config over another field by field, and values set in the
 * argument win. The public getters fill unset values with defaults, except envId and
 * captureAndroidId, which stay null.
 */
package io.heap.gradle.config

import com.android.build.api.dsl.BaseFlavor
import com.android.build.api.dsl.DefaultConfig
import com.android.build.api.dsl.VariantDimension
import com.google.common.base.MoreObjects
import io.heap.gradle.util.HeapGradleException
import org.gradle.api.Named
import org.gradle.api.plugins.ExtensionAware

class Config {

  /**
   * Raw values as read; null means the key was absent, which merge relies on to let a
   * lower-precedence config show through.
   */
  private val _enabled: Boolean?
  private val _autoInit: Boolean?
  private val _envId: String?
  private val _disableTextCapture: Boolean?
  private val _captureAndroidId: Boolean?
  private val _captureAdvertiserId: Boolean?

  private constructor(
    enabled: Boolean?,
    autoInit: Boolean?,
    envId: String?,
    disableTextCapture: Boolean?,
    captureAndroidId: Boolean?,
    captureAdvertiserId: Boolean?
  ) {
    this._enabled = enabled
    this._autoInit = autoInit
    this._envId = envId
    this._disableTextCapture = disableTextCapture
    this._captureAndroidId = captureAndroidId
    this._captureAdvertiserId = captureAdvertiserId
  }

  /**
   * Defaults are applied only in these getters, so merged configs still know which fields were
   * never set.
   */
  val enabled: Boolean
    get() = this._enabled ?: DEFAULT_ENABLED

  val autoInit: Boolean
    get() = this._autoInit ?: DEFAULT_AUTO_INIT

  val envId: String?
    get() = this._envId

  val disableTextCapture: Boolean
    get() = this._disableTextCapture ?: DEFAULT_DISABLE_TEXT_CAPTURE

  /**
   * Unlike the other flags this one has no default, so callers get null when no config in the
   * chain set it.
   */
  val captureAndroidId: Boolean?
    get() = this._captureAndroidId

  val captureAdvertiserId: Boolean
    get() = this._captureAdvertiserId ?: DEFAULT_CAPTURE_ADVERTISER_ID

  /**
   * Parse and return the config specified in Extensions (in build.gradle)
   */
  companion object {
    private const val HEAP_AUTO_INIT_KEY = "heapAutoInit"
    private const val HEAP_DISABLE_TEXT_CAPTURE_KEY = "heapDisableTextCapture"
    private const val HEAP_ENV_ID_KEY = "heapEnvId"
    private const val HEAP_ENABLED_KEY = "heapEnabled"
    private const val HEAP_CAPTURE_ANDROID_ID_KEY = "heapCaptureAndroidId"
    private const val HEAP_CAPTURE_ADVERTISER_ID_KEY = "heapCaptureAdvertiserId"


    private const val DEFAULT_ENABLED = true
    private const val DEFAULT_AUTO_INIT = false
    private const val DEFAULT_DISABLE_TEXT_CAPTURE = false
    private const val DEFAULT_CAPTURE_ADVERTISER_ID = true

    /**
     * Gives the container's label for error messages: a Named container uses its name, a
     * BaseFlavor its getName, anything else "Unknown"; a DefaultConfig named "main" is reported as
     * "defaultConfig".
     */
    private fun getName(container: VariantDimension): String =
      when {
        container is Named -> container.name
        container is BaseFlavor -> container.getName()
        else -> "Unknown"
      }.let { name ->
        if (container is DefaultConfig && "main" == name) {
          "defaultConfig"
        } else {
          name
        }
      }

    /**
     * Returns null when the key is missing, and otherwise casts the raw ext value to V. Because
     * the function is inline with a reified V, the cast is checked at runtime: heapEnabled = "yes"
     * read as Boolean throws ClassCastException, which is rethrown as a HeapGradleException naming
     * the container and the key.
     */
    private inline fun <T, reified V> getExtensionProperty(container: T, key: String): V?
        where T : VariantDimension, T : ExtensionAware {
      val extraProps = container.extensions.extraProperties
      if (!extraProps.has(key)) {
        return null
      }
      val prop = extraProps.get(key)
      try {
        return prop as V
      } catch (e: ClassCastException) {
        throw HeapGradleException(
          "In ${getName(container)}: Expected ${getName(container)}.ext.$key to be a ${V::class.java.simpleName}.")
      }
    }

    /**
     * All six keys are read before validation, so a wrongly typed value in any key fails before
     * the auto-init check runs.
     */
    internal fun <T> from(container: T): Config where T : VariantDimension, T : ExtensionAware {
      val heapEnabled = getExtensionProperty<T, Boolean>(container, HEAP_ENABLED_KEY)
      val heapAutoInit = getExtensionProperty<T, Boolean>(container, HEAP_AUTO_INIT_KEY)
      val heapDisableTextCapture = getExtensionProperty<T, Boolean>(container, HEAP_DISABLE_TEXT_CAPTURE_KEY)
      val heapCaptureAndroidId = getExtensionProperty<T, Boolean>(container, HEAP_CAPTURE_ANDROID_ID_KEY)
      val heapCaptureAdvertiserId = getExtensionProperty<T, Boolean>(container, HEAP_CAPTURE_ADVERTISER_ID_KEY)
      val heapEnvId = getExtensionProperty<T, String>(container, HEAP_ENV_ID_KEY)

      val config = Config(heapEnabled, heapAutoInit, heapEnvId, heapDisableTextCapture, heapCaptureAndroidId, heapCaptureAdvertiserId)
      // Uses the defaulted getter: autoInit true with no heapEnvId fails, while an unset autoInit
      // defaults to false and passes.
      if (config.autoInit && config.envId == null) {
        throw HeapGradleException("In ${getName(container)}: $HEAP_AUTO_INIT_KEY requires $HEAP_ENV_ID_KEY to be set.")
      }
      return config
    }
  }

  /**
   * Merges this config with other; values set in other take precedence
   * over the values of this config.
   */
  internal fun merge(other: Config?): Config {
    // Precedence is decided per field on the raw values: if this sets enabled=false and other sets
    // only envId, the result keeps enabled=false and takes other's envId. A null other returns
    // this unchanged.
    return if (other != null) {
      Config(
          other._enabled ?: this._enabled,
          other._autoInit ?: this._autoInit,
          other._envId ?: this._envId,
          other._disableTextCapture ?: this._disableTextCapture,
          other._captureAndroidId ?: this._captureAndroidId,
          other._captureAdvertiserId ?: this._captureAdvertiserId)
    } else this
  }

  /**
   * Prints the raw fields, so unset values appear as null.
   */
  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
        .add("enabled", this._enabled)
        .add("autoInit", this._autoInit)
        .add("envId", this._envId)
        .add("disableTextCapture", this._disableTextCapture)
        .add("enableAndroidIdCapture", this._captureAndroidId)
        .add("enableAdvertiserIdCapture", this._captureAdvertiserId)
        .toString()
  }

  /**
   * Uses the same labels as toString but reads through the getters, so an unset autoInit prints
   * false; envId and enableAndroidIdCapture can still print null.
   */
  fun toStringWithDefaults(): String {
    return MoreObjects.toStringHelper(this)
        .add("enabled", this.enabled)
        .add("autoInit", this.autoInit)
        .add("envId", this.envId)
        .add("disableTextCapture", this.disableTextCapture)
        .add("enableAndroidIdCapture", this.captureAndroidId)
        .add("enableAdvertiserIdCapture", this.captureAdvertiserId)
        .toString()
  }
}
