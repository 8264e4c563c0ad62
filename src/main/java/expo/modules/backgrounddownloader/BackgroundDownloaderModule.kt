/*
 * Turns JS calls into work on a shared DownloadCoordinator, and turns the coordinator's callbacks
 * back into "onProgress", "onComplete" and "onError" events tagged with the caller's id. The start
 * function checks the React context and its arguments and applies the timeout. It then either
 * replays a cached result or picks one of three download paths: an HLS playlist, separate video
 * and audio URLs, or a single file. Its promise resolves once the coordinator has accepted the
 * work, and results arrive later as events. The other functions get the same coordinator per call
 * and pass id-based cancel and keep-alive requests through to it.
 */
package expo.modules.backgrounddownloader

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Modules module exposing background downloads to the JS layer.
 *
 * JS call signature (non-blocking):
 *   BackgroundDownloader.start({ id, url, headers, apiExt, proxyUrl, ... })
 *   → resolves once the download is accepted.
 *   → 'onComplete' { id, localPath, audioLocalPath, httpStatus, contentType, inferredExt, audioInferredExt }
 *   → 'onError' { id, message, code }
 *   → 'onProgress' { id, written, total, bps }
 */
class BackgroundDownloaderModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("BackgroundDownloader")
        // Every sendEvent call below uses one of these three names, so a new event name must be
        // added here as well.
        Events("onProgress", "onComplete", "onError")

        // The promise reports only whether the download was accepted. Failures during the download
        // are sent as onError events, not as rejections.
        AsyncFunction("start") { args: DownloadStartArgs, promise: Promise ->
            val ctx = appContext.reactContext
            // reactContext can be null when no React context is attached. The function rejects
            // before the coordinator is looked up, because getInstance needs a context.
            if (ctx == null) {
                promise.reject(CodedException("ERR_NO_CONTEXT", "ReactContext unavailable", null))
                return@AsyncFunction
            }
            // Only id and url are required here. isBlank also rejects whitespace-only values such
            // as "  ", so a request with id "  " never reaches the coordinator.
            if (args.id.isBlank() || args.url.isBlank()) {
                promise.reject(CodedException("ERR_BAD_ARGS", "id and url must not be empty", null))
                return@AsyncFunction
            }

            // Both local emitters capture args.id, so every event from this request carries its
            // id. They are passed to the coordinator as function references and can run long after
            // this function has returned.
            fun emitProgress(written: Long, total: Long, bps: Long) {
                sendEvent("onProgress", mapOf(
                    "id" to args.id,
                    "written" to written,
                    "total" to total,
                    "bps" to bps,
                ))
            }

            // code may be null, and it is forwarded unchanged as null in the event map.
            fun emitError(message: String, code: String?) {
                sendEvent("onError", mapOf(
                    "id" to args.id,
                    "message" to message,
                    "code" to code,
                ))
            }

            // A Throwable from the coordinator lookup, the timeout setting, the cache check or any
            // start call is caught below and becomes a rejected promise.
            try {
                val coordinator = DownloadCoordinator.getInstance(ctx)
                // Apply the caller-supplied timeout before checking the cache.
                coordinator.applyTimeout(args.timeoutMs)
                // Short-circuit: if a valid cached result exists, skip the
                // download entirely and emit onComplete immediately.
                val cached = coordinator.loadResultIfValid(args.id)
                // On a cache hit no request is made, so httpStatus is reported as a fixed 200. The
                // event is sent before the promise resolves, and the function returns so that no
                // download starts.
                if (cached != null) {
                    sendEvent("onComplete", mapOf(
                        "id" to args.id,
                        "localPath" to cached.videoPath,
                        "audioLocalPath" to cached.audioPath,
                        "httpStatus" to 200,
                        "contentType" to cached.contentType,
                        "inferredExt" to cached.videoExt,
                        "audioInferredExt" to cached.audioExt,
                    ))
                    // This resolve is needed because the return below skips the resolve at the end
                    // of the try block.
                    promise.resolve(null)
                    return@AsyncFunction
                }

                // HLS playlists are routed to the HLS downloader.
                val isHls = M3U8Parser.isHlsPlaylist(args.url)

                // The path is chosen from the URL alone. An HLS URL takes this branch even if
                // audioUrl is also set.
                if (isHls) {
                    // The HLS path does not receive apiExt, audioUrl or audioProxyUrl. Both
                    // extensions are reported as "m4s", and the audio extension is sent only when
                    // a second part path exists.
                    coordinator.startHls(
                        id = args.id,
                        playlistUrl = args.url,
                        headers = args.headers ?: emptyMap(),
                        proxyUrl = args.proxyUrl,
                        onProgress = ::emitProgress,
                        // Completion: (videoPath, audioPath?, httpStatus).
                        onComplete = { firstPartLocalPath, secondPartLocalPath, httpStatus ->
                            sendEvent("onComplete", mapOf(
                                "id" to args.id,
                                "localPath" to firstPartLocalPath,
                                "audioLocalPath" to secondPartLocalPath,
                                "httpStatus" to httpStatus,
                                // HLS completions report no content type.
                                "contentType" to null,
                                "inferredExt" to "m4s",
                                "audioInferredExt" to if (secondPartLocalPath != null) "m4s" else null,
                            ))
                        },
                        onError = ::emitError,
                    )
                } else {
                    // Multi-file: if caller supplied an audio URL, download video and audio.
                    // Otherwise fall through to the single-file path.
                    if (!args.audioUrl.isNullOrBlank()) {
                        // This branch runs only when audioUrl is non-null and non-blank. Each
                        // stream gets its own extension and proxy, while both share the same
                        // headers, which default to an empty map.
                        coordinator.startMulti(
                            id = args.id,
                            videoUrl = args.url,
                            audioUrl = args.audioUrl!!,
                            headers = args.headers ?: emptyMap(),
                            videoApiExt = args.apiExt,
                            audioApiExt = args.audioApiExt,
                            videoProxyUrl = args.proxyUrl,
                            audioProxyUrl = args.audioProxyUrl,
                            onProgress = ::emitProgress,
                            onComplete = { videoLocalPath, videoExt, audioLocalPath, audioExt, httpStatus, videoContentType ->
                                sendEvent("onComplete", mapOf(
                                    "id" to args.id,
                                    "localPath" to videoLocalPath,
                                    "audioLocalPath" to audioLocalPath,
                                    "httpStatus" to httpStatus,
                                    "contentType" to videoContentType,
                                    "inferredExt" to videoExt,
                                    "audioInferredExt" to audioExt,
                                ))
                            },
                            onError = ::emitError,
                        )
                    } else {
                        // The single-file path sends null for audioLocalPath and audioInferredExt
                        // so that the onComplete shape is the same on every path.
                        coordinator.start(
                            id = args.id,
                            url = args.url,
                            headers = args.headers ?: emptyMap(),
                            apiExt = args.apiExt,
                            proxyUrl = args.proxyUrl,
                            onProgress = ::emitProgress,
                            onComplete = { localPath, inferredExt, httpStatus, contentType ->
                                sendEvent("onComplete", mapOf(
                                    "id" to args.id,
                                    "localPath" to localPath,
                                    "audioLocalPath" to null,
                                    "httpStatus" to httpStatus,
                                    "contentType" to contentType,
                                    "inferredExt" to inferredExt,
                                    "audioInferredExt" to null,
                                ))
                            },
                            onError = ::emitError,
                        )
                    }
                }
                // This resolve runs right after the coordinator call returns, so it signals that
                // the download was accepted, not that it finished.
                promise.resolve(null)
            } catch (e: Throwable) {
                // When the exception has no message, its simple class name is used instead. For
                // example, a NullPointerException with a null message is rejected with the text
                // "NullPointerException".
                promise.reject(CodedException(
                    "ERR_START_FAILED",
                    e.message ?: e.javaClass.simpleName,
                    e,
                ))
            }
        }

        /**
         * Configure the notification deep-link URL on the foreground service.
         */
        Function("setNotificationDeepLink") { url: String ->
            DownloadForegroundService.notificationDeepLink = url
        }

        /**
         * Cancel a download by id, keeping its cache.
         */
        AsyncFunction("cancel") { id: String, promise: Promise ->
            val ctx = appContext.reactContext
            // This is the same null-context guard as in start. Without it, getInstance would be
            // called without a context.
            if (ctx == null) {
                promise.reject(CodedException("ERR_NO_CONTEXT", "ReactContext unavailable", null))
                return@AsyncFunction
            }
            // deleteCache = false cancels the download but leaves its cached data in place. This
            // is the only difference from cleanup.
            DownloadCoordinator.getInstance(ctx).cancel(id, deleteCache = false)
            promise.resolve(null)
        }

        /**
         * Cancel a download by id and delete its cache.
         */
        AsyncFunction("cleanup") { id: String, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) {
                promise.reject(CodedException("ERR_NO_CONTEXT", "ReactContext unavailable", null))
                return@AsyncFunction
            }
            // This uses the same coordinator cancel as the cancel function, with deleteCache set
            // to true.
            DownloadCoordinator.getInstance(ctx).cancel(id, deleteCache = true)
            promise.resolve(null)
        }

        /**
         * Mark an id as still in use so its cache is kept alive.
         */
        AsyncFunction("keepAlive") { id: String, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) {
                promise.reject(CodedException("ERR_NO_CONTEXT", "ReactContext unavailable", null))
                return@AsyncFunction
            }
            // The id is passed to the coordinator without any check. An unknown or blank id is
            // left to the coordinator to handle.
            DownloadCoordinator.getInstance(ctx).keepAlive(id)
            promise.resolve(null)
        }

        /**
         * Stop keeping an id's cache alive.
         */
        AsyncFunction("releaseKeepAlive") { id: String, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) {
                promise.reject(CodedException("ERR_NO_CONTEXT", "ReactContext unavailable", null))
                return@AsyncFunction
            }
            // This undoes keepAlive for the id. It resolves with null whatever state the
            // coordinator holds for that id.
            DownloadCoordinator.getInstance(ctx).releaseKeepAlive(id)
            promise.resolve(null)
        }
    }
}
