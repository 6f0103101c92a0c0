package sync

/**
 * The app's remote configuration. MainActivity holds it; nothing in this build reads a value.
 */
object RemoteConfigManager
