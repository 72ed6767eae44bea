/*
 * Holds the timing marks for one page open and reports them as a start event and a finish event,
 * at most once per instance. Callers set openTime, readyTime, firstFrameTime and preloaded before
 * they call reportPageOpen.
 */
package com.torveria.game

import org.json.JSONObject

class PageLoadTracker {
    var preloaded = false
    var firstFrameTime = 0L
    var openTime = 0L
    var readyTime = 0L
    private var reported: Boolean = false

    fun reportPageOpen(commonParams:JSONObject) {
        // 打开时刻,页面准备好时刻,第一帧展示的时刻 都全部记录了, 并且没有上报成功的.
        if (openTime > 0 && readyTime > 0 && firstFrameTime > 0 && !reported) {

            // preloaded 代表页面是否预加载过
            // 0: 普通加载
            // 1: 预加载, 首帧晚于打开时刻
            // 2: 预加载, 首帧不晚于打开时刻
            val status = if (!preloaded) {
                0
            } else if (firstFrameTime > openTime) {
                1
            } else {
                2
            }
            // Measured from the open time to whichever comes later, ready or first frame; for
            // example open 1000, ready 1300 and first frame 1250 give 300.
            val duration = Math.max(readyTime - openTime, firstFrameTime - openTime)

            val openParams = JSONObject()
            val startEvent = "luckycat_open_page_start"
            openParams.put("page_status", status)
            for(key in commonParams.keys()){
                // The common params are copied after page_status, so a common key with the same
                // name overwrites it.
                openParams.put(key, commonParams[key])
            }
            ConfigManager.getInstance().logEvent(startEvent,openParams)

            val finishParams = JSONObject()
            val finishEvent = "luckycat_open_page_finish"
            finishParams.put("page_status", status)
            finishParams.put("duration", duration)
            for(key in commonParams.keys()){
                finishParams.put(key, commonParams[key])
            }
            ConfigManager.getInstance().logEvent(finishEvent,finishParams )

            reported = true
        }
    }

}
