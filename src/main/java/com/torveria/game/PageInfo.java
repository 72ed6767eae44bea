/*
 * A plain mutable holder with public fields and no logic of its own; the six durations at the end
 * are what reportPageLoadDuration sends.
 */
package com.torveria.game;

/**
 * One page load's state, read and written by PageHookTracker. Timestamps and durations are -1
 * until recorded.
 */
public class PageInfo {
    public String url;
    public LoadReason loadReason;
    public ContainerType containerType;
    public String pageLoadType;
    public boolean isFirstCreate;
    public boolean isTab;
    public boolean isVisible;
    public boolean isPageOut;
    /**
     * NativeRenderManager counts a page finish as ready only while this is true.
     */
    public boolean isLoading;
    public boolean isCurrentPrecreate;
    public boolean isHtmlCached;
    /**
     * Sent as has_timing_error, 1 or 0.
     */
    public boolean hasTimingError;

    public long webViewCreateStartTimestamp = -1L;
    public long webViewCreateEndTimestamp = -1L;
    public long pageLoadStartTimestamp = -1L;
    public long pageLoadEndTimestamp = -1L;
    public long firstLoadUrlTimestamp = -1L;
    public long webViewLoadTimestamp = -1L;
    public long startLoadUrlTimestamp = -1L;
    public long loadTemplateSuccessTimestamp = -1L;
    public long loadResourceSuccessTimestamp = -1L;
    public long loadingShowTimestamp = -1L;

    public long pageLoadDuration = -1L;
    public long startLoadUrlDuration = -1L;
    public long loadTemplateDuration = -1L;
    public long loadResourceDuration = -1L;
    public long templateToResourceDuration = -1L;
    public long resourceToPageLoadEndDuration = -1L;
}
