/*
 * Bundles the page ids to prebuild, the per-page pool limit and the page factory.
 */
package com.torveria.game

data class PreRenderConfig(
    val pageIds: List<Int>, // 需要预加载的页面配置
    val cacheSize: Int, // 缓存池可容纳的页面数量
    val pageProvider: PageProvider,
)
