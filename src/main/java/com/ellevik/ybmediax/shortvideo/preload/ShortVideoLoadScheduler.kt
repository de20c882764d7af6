/*
 * Prefetches the first bytes of the videos around the current index into the cache, on one
 * background thread. preloadWindow cancels earlier work, picks neighbours with resolveWindow and
 * submits a task that reads each item through preloadOne. A shared generation counter retires old
 * tasks: cancel raises it, and both the per-item loop and the read loop stop once their captured
 * value no longer matches. currentDataSource is shared so cancel can close a read in progress from
 * the caller's thread. After release, the next preloadWindow gets a new executor from
 * ensureExecutor.
 */
package com.ellevik.ybmediax.shortvideo.preload

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import com.ellevik.ybmediax.shortvideo.cache.ShortVideoCache
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.utils.ShortVideoMedia3Compat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

internal class ShortVideoLoadScheduler {

    /** 代次，用于废弃旧任务结果 */
    private val generation = AtomicInteger()

    /** 单线程后台执行器 */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** 当前正在执行的预加载任务 */
    private var currentTask: Future<*>? = null

    /** 当前正在执行的数据源 */
    @Volatile
    private var currentDataSource: DataSource? = null

    /** 当前窗口排队任务数量 */
    @Volatile
    var queueSize = 0
        private set

    /**
     * 提交窗口预加载任务
     *
     * @param context 执行预加载所用的 Context
     * @param items 全量视频列表
     * @param currentIndex 当前播放索引
     * @param config 当前生效的运行配置
     */
    fun preloadWindow(
        context: Context,
        items: List<ShortVideoItem<*>>,
        currentIndex: Int,
        config: ShortVideoConfig
    ) {
        // Cancel runs before any checks, so even an early return below still stops and closes the
        // previous window's work.
        cancel()

        // 当前窗口为空或者允许缓存的值为负数时
        if (items.isEmpty() || config.preloadCacheRatio < 0f) {
            return
        }

        // This captured value identifies the task; any later cancel or preloadWindow makes it
        // stale.
        val ownerGeneration = generation.incrementAndGet()
        val preloadItems = resolveWindow(items = items, currentIndex = currentIndex, config = config)
        // The count leaves out the current item, because resolveWindow skips it.
        queueSize = preloadItems.size
        val appContext = context.applicationContext
        currentTask = ensureExecutor().submit {
            try {
                preloadItems.forEach { item ->
                    if (ownerGeneration != generation.get()) return@submit
                    preloadOne(
                        context = appContext,
                        item = item,
                        config = config,
                        ownerGeneration = ownerGeneration
                    )
                    // The count is floored at zero because cancel may already have reset it from
                    // another thread; a retired task leaves the new window's count alone.
                    if (ownerGeneration == generation.get()) queueSize = (queueSize - 1).coerceAtLeast(0)
                }
            } finally {
                // The count is reset even when the task stops early or throws, unless the task
                // was retired.
                if (ownerGeneration == generation.get()) queueSize = 0
            }
        }
    }

    /**
     * 解析当前应参与预加载的目标项
     *
     * @param items 全量视频列表
     * @param currentIndex 当前播放索引
     * @param config 当前生效的运行配置
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    internal fun resolveWindow(
        items: List<ShortVideoItem<*>>,
        currentIndex: Int,
        config: ShortVideoConfig
    ): List<ShortVideoItem<*>> {
        val result = mutableListOf<ShortVideoItem<*>>()
        // Example: with 10 items, currentIndex 5, 2 before and 3 after, start is 3 and end is 8,
        // giving indices 3, 4, 6, 7 and 8. With currentIndex 8, end is capped at 9.
        val start = (currentIndex - config.preloadWindowBefore).coerceAtLeast(0)
        val end = (currentIndex + config.preloadWindowAfter).coerceAtMost(items.lastIndex)
        for (index in start..end) {
            if (index == currentIndex) continue
            result += items[index]
        }
        return result
    }

    /**
     * 按配置比例预加载单个目标项的前段数据（最多 2MB，至少 128KB）
     */
    private fun preloadOne(
        context: Context,
        item: ShortVideoItem<*>,
        config: ShortVideoConfig,
        ownerGeneration: Int
    ) {
        val source = item.source
        var dataSource: DataSource? = null
        // Any failure for this item is swallowed, so the loop moves on to the next item and the
        // data source is still closed below.
        runCatching {
            // 按照当前配置比例计算本次预加载字节数，最少为 MIN_PRELOAD_BYTES。
            val targetLength = (DEFAULT_PRELOAD_BYTES * config.preloadCacheRatio.coerceIn(0f, 1f))
                .toLong()
                .coerceAtLeast(MIN_PRELOAD_BYTES)
            // Example: ratio 0.5 gives 1 MiB. Ratio 0 gives 0, which is raised to 128 KiB. A ratio
            // above 1 is clamped to 1 and gives 2 MiB.
            val dataSpec = ShortVideoMedia3Compat.createRangeDataSpec(
                url = source.url,
                cacheKey = ShortVideoCache.buildCacheKey(source),
                position = 0L,
                length = targetLength
            )
            val sourceFactory = ShortVideoCache.getCacheDataSourceFactory(
                context = context,
                mediaType = source.mediaType
            )
            dataSource = sourceFactory.createDataSource()
            // Publishing the source lets cancel close it and end a blocking read early.
            currentDataSource = dataSource
            dataSource.open(dataSpec)
            // The buffer is reused, so each read takes at most 128 KiB.
            val buffer = ByteArray(MIN_PRELOAD_BYTES.toInt())
            var hasRead = 0L
            var count = 0

            // 循环读取缓存数据源数据直到读取到目标数据
            while (ownerGeneration == generation.get() && hasRead < targetLength) {
                // Example: a 300 KiB target is read as 128, 128 and then 44 KiB.
                val readSize = minOf(buffer.size.toLong(), targetLength - hasRead).toInt()
                count = dataSource.read(buffer, 0, readSize)
                // 数据源读取完毕时直接跳出循环结束任务
                if (count == C.RESULT_END_OF_INPUT || count <= 0) break
                // 当前值记录为已读值偏移值
                hasRead += count
            }
        }
        // The field is cleared only if it still points to this source.
        currentDataSource.let {
            if (it === dataSource) currentDataSource = null
        }
        runCatching {
            // Errors from closing are ignored, because cancel may already have closed this source.
            dataSource?.close()
        }
    }

    /**
     * 取消当前窗口内的预加载任务
     */
    fun cancel() {
        // The generation is raised first, so the running loops see a stale value at their next
        // check.
        generation.incrementAndGet()
        queueSize = 0
        runCatching {
            currentDataSource?.close()
        }
        currentDataSource = null
        // Passing true interrupts the worker thread if the task is running.
        currentTask?.cancel(true)
        currentTask = null
    }

    /**
     * 释放
     */
    fun release() {
        cancel()
        // The executor cannot take new tasks after this, so ensureExecutor replaces it on the next
        // preload.
        executor.shutdownNow()
    }

    /**
     * 执行器已关闭时重新创建
     */
    @Synchronized
    private fun ensureExecutor(): ExecutorService {
        // Synchronized makes concurrent callers share one replacement executor instead of each
        // creating its own.
        if (executor.isShutdown || executor.isTerminated) {
            executor = Executors.newSingleThreadExecutor()
        }
        return executor
    }

    companion object {
    /** 默认窗口预加载字节数 */
    private const val DEFAULT_PRELOAD_BYTES = 2L * 1024L * 1024L

    /** 统一最小预加载字节数 */
    private const val MIN_PRELOAD_BYTES = 128L * 1024L
    }
}
