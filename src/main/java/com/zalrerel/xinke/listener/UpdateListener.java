package com.zalrerel.xinke.listener;

/**
 * 升级点击事件监听接口
 */

public interface UpdateListener {
    /**
     * 点击执行
     */
    void onAction(int id, Object param);
}
