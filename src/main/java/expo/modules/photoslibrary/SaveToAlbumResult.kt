/*
 * Record returning the saved asset's id; defaults to empty.
 */
package expo.modules.photoslibrary

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class SaveToAlbumResult(@Field var assetId: String = "") : Record
