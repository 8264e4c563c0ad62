/*
 * Persists one download task's progress as JSON and rebuilds it when the task starts again. save
 * turns each stream, and its segment list when present, into one JSON document and writes it with
 * a single writeText. loadOrInit reads the file back through load and either merges the saved
 * progress with the current stream configs or starts every stream from zero. Nullable strings are
 * stored as empty strings and read back as null, so a blank value and a missing value both come
 * back as null.
 */
package expo.modules.backgrounddownloader

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent task state.
 * Writes are serialized with synchronized(saveLock) to prevent torn JSON.
 */
internal class TaskState(
    val strategy: String,               // single / hls / multi
    val streams: List<StreamState>,
) {
    /**
     * The lock belongs to this instance, so it only orders writes made through the same TaskState
     * object.
     */
    private val saveLock = Any()

    val isMulti: Boolean
        get() = strategy == STRATEGY_MULTI

    /**
     * The JSON is built outside the lock from the current stream fields; only the directory
     * creation and file write are locked.
     */
    fun save(f: File) {
        val streamsArr = JSONArray()
        streams.forEach { s ->
            val obj = JSONObject()
            obj.put("streamKey", s.streamKey)
            obj.put("url", s.url)
            // A null proxyUrl is written as an empty string, and load's isNotBlank check turns it
            // back into null.
            obj.put("proxyUrl", s.proxyUrl ?: "")
            obj.put("contentLength", s.contentLength)
            obj.put("writtenBytes", s.writtenBytes)
            obj.put("apiExt", s.apiExt ?: "")
            obj.put("inferredExt", s.inferredExt ?: "")
            obj.put("partFileName", s.partFileName)
            // The segments key is left out when the list is null, so load's optJSONArray yields
            // null segments again.
            s.segments?.let { segs ->
                val segArr = JSONArray()
                segs.forEach { seg ->
                    val m = JSONObject()
                    m.put("index", seg.index)
                    m.put("startByte", seg.startByte)
                    m.put("endByte", seg.endByte)
                    m.put("writtenBytes", seg.writtenBytes)
                    // 分段 URL 持久化到磁盘，从磁盘恢复时才能继续使用
                    if (seg.url != null) m.put("url", seg.url)
                    // These flags are written only when true; load's optBoolean default of false
                    // restores the false case.
                    if (seg.isAudio) m.put("isAudio", true)
                    if (seg.supportsRange) m.put("supportsRange", true)
                    segArr.put(m)
                }
                obj.put("segments", segArr)
            }
            streamsArr.put(obj)
        }
        val root = JSONObject()
        root.put("strategy", strategy)
        root.put("streams", streamsArr)
        synchronized(saveLock) {
            // Missing parent directories are created first so writeText does not fail on a fresh
            // path.
            f.parentFile?.mkdirs()
            f.writeText(root.toString())
        }
    }

    companion object {
        const val STRATEGY_SINGLE = "single"
        const val STRATEGY_MULTI = "multi"
        const val STRATEGY_HLS = "hls"
        /**
         * Returns a resumed state only when the saved strategy and stream count both match the
         * configs. For example, a saved file with two streams and three new configs gives a fresh
         * state, and the saved progress is dropped.
         */
        fun loadOrInit(f: File, strategy: String, configs: List<StreamConfig>): TaskState {
            val existing = load(f)
            return if (existing != null && existing.strategy == strategy && existing.streams.size == configs.size) {
                // Resume: merge saved per-stream progress with the new configs by index
                val resumedStreams = configs.mapIndexed { idx, cfg ->
                    val prev = existing.streams.getOrNull(idx)
                    // Identity fields such as key, partFileName and proxyUrl come from the new
                    // config. Progress fields such as url, lengths, segments and inferredExt come
                    // from disk. apiExt falls back to the saved value when the config has none.
                    StreamState(
                        streamKey = cfg.key,
                        url = prev?.url ?: cfg.url,         // persisted url if present
                        proxyUrl = cfg.proxyUrl,            // always use NEW proxyUrl
                        contentLength = prev?.contentLength ?: -1L,
                        writtenBytes = prev?.writtenBytes ?: 0L,
                        apiExt = cfg.apiExt ?: prev?.apiExt, // 配置传入优先，否则用磁盘上持久化的值
                        inferredExt = prev?.inferredExt,
                        partFileName = cfg.partFileName,
                        segments = prev?.segments,
                    )
                }
                TaskState(strategy, resumedStreams.toMutableList())
            } else {
                // No usable saved state, so each stream starts with contentLength -1 (unknown) and
                // zero bytes written.
                TaskState(strategy, configs.map { cfg ->
                    StreamState(
                        streamKey = cfg.key,
                        url = cfg.url,
                        proxyUrl = cfg.proxyUrl,
                        contentLength = -1L,
                        writtenBytes = 0L,
                        apiExt = cfg.apiExt,
                        inferredExt = null,
                        partFileName = cfg.partFileName,
                    )
                }.toMutableList())
            }
        }

        private fun load(f: File): TaskState? {
            // A missing file means there is nothing to resume.
            if (!f.exists()) return null
            // Any parse error, or a missing required key read with getInt, getLong or getString,
            // makes the whole load return null, so loadOrInit starts fresh.
            return runCatching {
                val root = JSONObject(f.readText())
                // A file with no strategy, or a blank one, is treated as single.
                val strat = root.optString("strategy").takeIf { it.isNotBlank() } ?: STRATEGY_SINGLE
                // This return exits load itself, not just the lambda, so a file without a streams
                // array yields null.
                val arr = root.optJSONArray("streams") ?: return null
                TaskState(
                    strategy = strat,
                    streams = (0 until arr.length()).map { i ->
                        val obj = arr.getJSONObject(i)
                        val segs = obj.optJSONArray("segments")?.let { saArr ->
                            (0 until saArr.length()).map { j ->
                                val sm = saArr.getJSONObject(j)
                                SegmentState(
                                    index = sm.getInt("index"),
                                    startByte = sm.getLong("startByte"),
                                    endByte = sm.getLong("endByte"),
                                    writtenBytes = sm.optLong("writtenBytes", 0L),
                                    url = sm.optString("url").takeIf { it.isNotBlank() },
                                    isAudio = sm.optBoolean("isAudio", false),
                                    supportsRange = sm.optBoolean("supportsRange", false),
                                )
                            }
                        }
                        StreamState(
                            streamKey = obj.getString("streamKey"),
                            url = obj.getString("url"),
                            proxyUrl = obj.optString("proxyUrl").takeIf { it.isNotBlank() },
                            contentLength = obj.optLong("contentLength", -1L),
                            writtenBytes = obj.optLong("writtenBytes", 0L),
                            apiExt = obj.optString("apiExt").takeIf { it.isNotBlank() },
                            inferredExt = obj.optString("inferredExt").takeIf { it.isNotBlank() },
                            partFileName = obj.getString("partFileName"),
                            segments = segs,
                        )
                    }.toMutableList(),
                )
            }.getOrNull()
        }
    }
}
