package com.zalvavex.spinning.bean;

/**
 * 排行榜顶部：自己的排名，字段与列表项相同
 */
public class MyRankTopBean extends MyRankListBean {
}
