/*
 * Holds app-wide state as public static fields that any class can read and overwrite, with no
 * synchronization, plus constant broadcast action strings. The Bluetooth service reference,
 * connection flag and heart-rate totals stay alive for the whole process, so a value written by
 * one screen is seen by every other. Receivers only get an update broadcast when they filter on
 * exactly the same action string.
 */
package com.zalvavex.spinning.config;

import com.zalvavex.spinning.service.BluetoothSpinningService;

/**
 * 全局变量
 */
public class GVariable {
	//蓝牙连接的service对象
	public static BluetoothSpinningService bluetoothLeService = null;
	//记录连接跑步机的MAC地址
	public static String treadmillDevice = "";
	//标志蓝牙是否连接
	public static boolean isConnection = false;
	//本次骑行心率读数之和
	public static float rate;
	//本次骑行心率读数的个数
	public static int rateCount = 0;
	//是否正在下载新版本
	public static boolean isDowning = false;
	// 更新广播
	public static final String DiscoveryCollectionFragment_UPDATE_ACTION = "com.zalvavex.spinning.UPDATE_ACTION.DiscoveryCollectionFragment";
	// 更新广播
	public static final String DiscoveryRecommendationFragment_UPDATE_ACTION = "com.zalvavex.spinning.UPDATE_ACTION.DiscoveryRecommendationFragment";
	// 更新广播
	public static final String DiscoveryConcernFragment_UPDATE_ACTION = "com.zalvavex.spinning.UPDATE_ACTION.DiscoveryConcernFragment";
	/**
	 * Action string for main-screen update broadcasts; sender and receiver must use this same
	 * constant.
	 */
	public static final String MAIN_UPDATE_ACTION = "com.zalvavex.spinning.UPDATE_ACTION.MainFragment";
	/**
	 * Action string for update broadcasts aimed at the personal "mine" screen.
	 */
	public static final String MINE_UPDATE_ACTION = "com.zalvavex.spinning.UPDATE_ACTION.MineFragment";
	/**
	 * Action string for update broadcasts to the attention list screen.
	 */
	public static final String DiscoveryAttentionListActivity_UPDATE_ACTION = "com.zalvavex.spinning.UPDATE_ACTION.DiscoveryAttentionListActivity";
	//发现-个人界面广播
	public static final String DiscoveryPersonalActivity_UPDATE ="com.zalvavex.spinning.activity.DiscoveryPersonalActivity";
	//登录聊天的TOKEN
	public static String msgToken;
	//压入栈的时候的位置
	public static final int POSITION_UPDATE = 0;
	//结束ImageGridActivity广播
	public static final String ImageGridActivity_FINISH = "ImageGridActivity_finish";
	//日历选择活动点击的年
	public static int yearClick;
	//日历选择活动点击的月
	public static int monthClick;
	//日历选择活动点击的日
	public static int dayClick;
	//设置底部界面的当前图标
	public static String currentNumberImg;
}
