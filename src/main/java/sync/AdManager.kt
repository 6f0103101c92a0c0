package sync

/**
 * The app's ad manager. MainActivity holds it; nothing in this build shows ads.
 */
object AdManager
