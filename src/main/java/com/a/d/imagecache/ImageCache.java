/*
 * Keeps decoded bitmaps in a byte-bounded LRU cache and decodes misses from files on one
 * background thread. requestBitmap answers a hit at once on the calling thread; otherwise it marks
 * the request loading, queues it and schedules a LoadTask, which drains the queue, decoding,
 * caching and delivering each bitmap. When nothing decodes and no regular file exists at the path,
 * the page id from the key is reported through onFileMissing, once per page, across all instances
 * until clearPendingIds.
 */
package com.a.d.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存管理
 * 
 *
 */
public class ImageCache {

    /** 图片加载请求 */
    public interface LoadRequest {
        /**
         * onFileMissing and the worker-path onBitmapReady run on the executor thread. A cache hit calls
         * onBitmapReady on the requesting thread.
         */
        void        onFileMissing(int pageId, String name);
        void        onBitmapReady(Bitmap bitmap);
        void        onLoading();

        String      getKey();
        String      getFilePath();
    }

    /** bitmap的缓存池 */
    private LruCache<String, Bitmap>            cache = null;
    /**
     * Single thread, so queued LoadTasks run one after another in submission order.
     */
    private ExecutorService                     executor = null;
    /**
     * Static, so the once-per-page rule for onFileMissing spans every ImageCache instance.
     */
    private static Set<Integer>                 pendingIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Each LoadTask drains this queue, so a task that starts after an earlier one emptied it just
     * exits.
     */
    private ConcurrentLinkedQueue<LoadRequest>  requests = new ConcurrentLinkedQueue<LoadRequest>();


    public ImageCache(int maxSize) {
        // Integer.MIN_VALUE表示使用最大内存的1/8
        if(maxSize == Integer.MIN_VALUE){
            // An eighth of the heap limit in bytes, e.g. a 256 MB heap gives 33,554,432; the clamp
            // keeps the int cast from wrapping on very large heaps.
            long limit = Runtime.getRuntime().maxMemory() / 8;
            if(limit > Integer.MAX_VALUE){
                limit = Integer.MAX_VALUE;
            }
            maxSize = (int)limit;
        }

        // sizeOf weighs entries in bytes, so maxSize is a byte budget: a 1000x500 ARGB_8888 bitmap
        // has 4000 row bytes and counts 2,000,000.
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // 缓存容量计算
                return value.getRowBytes() * value.getHeight();
            }
        };
        executor = Executors.newSingleThreadExecutor();
    }


    /** 重置已加载过的页面 */
    public static void clearPendingIds() {
        pendingIds.clear();
    }

    /** 设置缓存池容量 */
    public synchronized void setCacheSize(int maxSize){
        
        // Integer.MIN_VALUE表示使用最大内存的1/8
        if(maxSize == Integer.MIN_VALUE){
            long limit = Runtime.getRuntime().maxMemory() / 8;
            if(limit > Integer.MAX_VALUE){
                limit = Integer.MAX_VALUE;
            }
            maxSize = (int)limit;
        }

        // Every bitmap cached so far is dropped and must be decoded again.
        cache.trimToSize(0);
        cache.evictAll();

        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // 缓存容量计算
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /** 图片请求 */
    public synchronized void requestBitmap(LoadRequest item) {
        // On a hit nothing is queued or scheduled.
        Bitmap bitmap = getCachedBitmap(item.getKey());

        if (bitmap != null) {
            item.onBitmapReady(bitmap);
            return;
        } 
        item.onLoading();
        requests.add(item);
        // One task per miss; extra tasks find the queue empty and return.
        executor.execute(new LoadTask());
    }

    /**
     * Sum of sizeOf over current entries, in bytes, not an entry count.
     */
    public int getSize(){
        return cache.size();
    }
    
    public long getMaxSize(){
        return cache.maxSize();
    }

    /**
     * Works only while the request is still queued; once the worker has polled it, its callbacks
     * still run.
     */
    public synchronized void cancel(LoadRequest item) {
        requests.remove(item);
    }


    private Bitmap getCachedBitmap(String id) {
        Bitmap bitmap = cache.get(id);
        // A recycled bitmap counts as a miss but stays in the cache until the worker decodes again
        // and put replaces it.
        return (bitmap != null && bitmap.isRecycled() ? null : bitmap);
    }

    private class LoadTask implements Runnable {

        @Override
        public void run() {
            while (true) {
                LoadRequest request = requests.poll();
                if (request == null) {break;} // 当前队列没有等待的任务


                try {
                    // 检查内存缓存是否可用
                    String id = request.getKey();
                    // Checked again because an earlier queued request with the same key may
                    // already have decoded and cached it.
                    Bitmap bitmap = getCachedBitmap(id);
                    
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(request.getFilePath());
                        if (bitmap != null) {cache.put(id, bitmap);}
                    }


                    if(bitmap != null) {
                        request.onBitmapReady(bitmap);
                        continue;
                    }

                    File file = new File(request.getFilePath());

                    // 文件已存在,且属于文件
                    if(file.exists() && file.isFile()) {
                        // A regular file exists but did not decode, so the request ends with no
                        // callback and no missing-file report.
                        continue;
                    }

                    // 获取图片ID值
                    int pageId = Integer.parseInt(id.split("_")[0]);
                    // The key must start with a numeric page id before "_", e.g. "12_3" gives 12.
                    // Only the first request per page calls onFileMissing; later ones are dropped until
                    // clearPendingIds.
                    if(pendingIds.add(pageId)) {
                        // A key without a numeric prefix makes parseInt throw; the catch below
                        // absorbs it and that request ends with no callback.
                        request.onFileMissing(pageId, file.getName());
                    }
                } catch (OutOfMemoryError E) {
                } catch (Exception E) {
                }
            }
        }
    }
}
