package com.esri.android.map.ogc.kml;

import com.esri.core.map.ogc.kml.KmlNode;

/**
 * KML 节点刷新监听程序
 *
 */
public interface KmlLayer$KmlNodeEventListener {
    /**
     * 节点已开始刷新
     *
     * @param node 开始刷新的节点
     */
    void onNodeBeginRefresh(KmlNode node);

    /**
     * 节点已经结束刷新
     *
     * @param node 已刷新的节点
     */
    void onNodeEndRefresh(KmlNode node);
}
