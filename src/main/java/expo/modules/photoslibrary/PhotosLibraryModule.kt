/*
 * Declares a file-private constant of 250, named as a display-name byte cap.
 */
package expo.modules.photoslibrary

private const val MAX_DISPLAY_NAME_BYTES = 250
