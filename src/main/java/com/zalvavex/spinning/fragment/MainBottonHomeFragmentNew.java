/*
 * Drives a home screen for a Bluetooth exercise device: it shows live values from the device,
 * sends it start/stop and clear commands, uploads a finished record and loads the user's profile.
 * Broadcasts from a BLE service reach mGattUpdateReceiver, which updates the connection state or
 * passes raw packets to checkCommand. checkCommand verifies each packet's checksum, decodes
 * distance, time, calories, heart rate and speed into fields, and redraws the circle view, the
 * pulse text and the calorie block. The shared 20-byte value array is the outgoing command; the
 * switch and clear buttons edit it, recompute its checksum and write it through
 * GVariable.bluetoothLeService. getMainData fetches the profile into preferences, setImageView
 * shows it, and updateData posts the record built from the last decoded values and the heart-rate
 * sums in GVariable.
 */
package com.zalvavex.spinning.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.activity.DiscoverMySelfActivity;
import com.zalvavex.spinning.activity.DiscoveryPublishActivity;
import com.zalvavex.spinning.activity.MyRankActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.Bimp;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.CircleView;
import com.zalvavex.spinning.view.MyView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页的fragment
 */
public class MainBottonHomeFragmentNew extends Fragment implements View.OnClickListener {
    private String TAG = "MainBottonHomeFragmentNew";
    /**
     * Receives the single-trip distance as progress, the time string, the total distance and the
     * speed on every valid packet.
     */
    private CircleView weight_Progress_Bar;

    private ProgressBar connecting;
    private TextView home_ble_state;
    private ImageView home_clear;
    private ImageView home_link;

    private TextView home_buttom_kcaltext;
    private TextView home_buttom_kcalnumtext;
    private TextView home_buttom_beforenumtext;

    private LinearLayout home_hate;
    private TextView home_hate_value;
    private ImageView home_hate_image;
    /**
     * Its AnimationDrawable runs only while a packet reports a heart rate from 1 to 99, and is
     * stopped otherwise.
     */
    private ImageView home_hate_animation;

    private ImageView fragment_my_photo;
    private TextView fragment_home_name;
    private TextView home_userRank;
    private RelativeLayout home_bpm_re;
    private ImageView home_share;
    private LinearLayout home_rank_re;
    private ImageView home_switch;


    private RelativeLayout publish_middle;// 发布的四个数据覆盖层


    private float distanceSingle;// 单次运动距离
    private float distanceAll;// 累计运动距离
    private String time;// 运动时间
    /**
     * Holds only byte 8 of the packet, the first number of the time text; the clear button needs
     * it to be at least 1.
     */
    private float timeFloat;// 运动时间
    private float calorie;//卡路里
    private float speed;// 速度
    private TextView publish_month;
    private TextView publish_day;
    private TextView publish_distance;
    private TextView publish_calorie;
    /**
     * The wake lock is taken in onCreate and held until onDestroy, so the screen stays lit while
     * this fragment exists.
     */
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private Resources resources;

    private MyView home_new_bottom;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // 获取电源管理器对象
            powerManager = (PowerManager) getActivity().getSystemService(getActivity().POWER_SERVICE);
            // 获取PowerManager.WakeLock对象,最后的是LogCat里用的Tag
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
            // 点亮屏幕
            wakeLock.acquire();
        }
        // Cached because setContionState and the share button read strings and drawables from it
        // outside the creation path.
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_home, null);

        // home_new_bottom later receives the calorie offset that showCalorie computes.
        home_new_bottom = (MyView) view.findViewById(R.id.home_new_bottom);
        // 我
        fragment_my_photo = (ImageView) view.findViewById(R.id.fragment_my_photo);

        home_buttom_kcaltext = (TextView) view.findViewById(R.id.home_buttom_kcaltext);//已消耗的图片
        home_buttom_kcalnumtext = (TextView) view.findViewById(R.id.home_buttom_kcalnumtext);//已消耗热量的数值
        home_buttom_beforenumtext = (TextView) view.findViewById(R.id.home_buttom_beforenumtext);//已消耗的图片下的文字

        // 心跳部分
        fragment_my_photo = (ImageView) view.findViewById(R.id.fragment_my_photo);//头像
        fragment_home_name = (TextView) view.findViewById(R.id.fragment_home_name);//名字
        home_userRank = (TextView) view.findViewById(R.id.home_userRank);//等级
        home_hate = (LinearLayout) view.findViewById(R.id.home_hate);
        home_link = (ImageView) view.findViewById(R.id.home_link);
        connecting = (ProgressBar) view.findViewById(R.id.connecting);
        home_hate_image = (ImageView) view.findViewById(R.id.home_hate_image);//其实是手的图片，为了闪烁
        home_bpm_re = (RelativeLayout) view.findViewById(R.id.home_bpm_re);
        home_rank_re = (LinearLayout) view.findViewById(R.id.home_rank_lin);
        home_switch = (ImageView) view.findViewById(R.id.home_switch);
        home_clear = (ImageView) view.findViewById(R.id.home_clear);
        home_hate_value = (TextView) view.findViewById(R.id.home_hate_value);//心率值
        home_ble_state = (TextView) view.findViewById(R.id.home_ble_state);//已连接
        home_share = (ImageView) view.findViewById(R.id.home_share);
        home_hate_animation = (ImageView) view.findViewById(R.id.home_hate_animation);


        publish_middle = (RelativeLayout) view.findViewById(R.id.publish_middle);
        publish_distance = (TextView) view.findViewById(R.id.publish_distance); // 距离
        publish_calorie = (TextView) view.findViewById(R.id.publish_calorie);// 卡路里
        publish_day = (TextView) view.findViewById(R.id.publish_day);// 天

        publish_month = (TextView) view.findViewById(R.id.publish_month);
        home_bottom = (TextView) view.findViewById(R.id.home_bottom);
        weight_Progress_Bar = (CircleView) view.findViewById(R.id.weight_Progress_Bar);
        View right = view.findViewById(R.id.right);


        fragment_my_photo.setOnClickListener(this);
        home_clear.setOnClickListener(this);
        home_switch.setOnClickListener(this);
        home_link.setOnClickListener(this);
        home_rank_re.setOnClickListener(this);
        right.setOnClickListener(this);
        // This dialog belongs to updateData; getMainData makes its own.
        lDialog = new LoadingDialog(getActivity());
        // The pulse animation starts hidden and stopped until checkCommand sees a heart rate in
        // range.
        home_hate_animation.setVisibility(View.GONE);
        ((AnimationDrawable) home_hate_animation.getDrawable()).stop();
        // reset needs every view above to be found first, since it writes to the pulse text, the
        // circle view and the calorie block.
        reset();
        // Loading here covers the case where setUserVisibleHint ran before an activity existed and
        // skipped the request.
        if (getUserVisibleHint()) {// 可见时还没有attach，那次没有取数据
            getMainData();
        }
        LogUtil.i(TAG, "onCreat");
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getMainData needs the activity for the device id and the loading dialog, so it runs only
        // once one is attached.
        if (isVisibleToUser && getActivity() != null) {
            getMainData();
        }
    }

    /**
     * Puts the two header bytes into the command array and zeroes the start/stop and clear bytes,
     * then shows the empty state: pulse "P", zero progress, "00 : 00" and zero calories.
     */
    private void reset() {
        value[0] = (byte) 0x5a;
        value[1] = (byte) 0x80;
        value[2] = 0x00;
        value[3] = 0x00;
        String sub = "P";
        SpannableString styledText = setStringValueForHate(sub);
        home_hate_value.setText(styledText, TextView.BufferType.SPANNABLE);

        weight_Progress_Bar.setProgress(0f);
        weight_Progress_Bar.setTime("00 : 00");
        home_hate_image.setImageDrawable(null);
        home_bpm_re.setVisibility(View.VISIBLE);

        showCalorie(0f);
    }

    /**
     * Splits a pulse text into a number in style0 and a three-character suffix in style1; "72bpm"
     * (length 5) gives style0 on "72" and style1 on "bpm", while "P" (length 1) is all style0.
     */
    private SpannableString setStringValueForHate(String sub) {
        SpannableString styledText;
        if (sub.length() > 3) {
            styledText = new SpannableString(sub);
            styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.style0), 0, styledText.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.style1), styledText.length() - 3, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            styledText = new SpannableString(sub);
            styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.style0), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return styledText;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放掉WakeLock,这样设备就会按照规定自动休眠了
        wakeLock.release();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mGattUpdateReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Four BLE actions from the service plus one app action asking for a profile refresh;
        // mGattUpdateReceiver handles each of them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.zalvavex.spinning.UPDATE_ACTION.MainFragment");

        if (getActivity() != null) {
            getActivity().registerReceiver(mGattUpdateReceiver, intentFilter);
        }

        // Refreshes the avatar, name and rank from preferences each time the fragment starts.
        setImageView();
    }

    /**
     * Reads the profile values that getMainData saved; an empty value leaves the view's current
     * content unchanged.
     */
    private void setImageView() {
        String userImage = PreferenceUtil.getString(getActivity(), "useriamge", "");
        String userName = PreferenceUtil.getString(getActivity(), "username", "");
        String userRank = PreferenceUtil.getString(getActivity(), "userrank", "");
        if (!TextUtils.isEmpty(userImage)) {
            ImageLoader.getInstance().displayImage(userImage, fragment_my_photo);
        }
        if (!TextUtils.isEmpty(userName)) {
            fragment_home_name.setText(userName);
        }
        if (!TextUtils.isEmpty(userRank)) {
            home_userRank.setText(userRank);
        }
    }

    /**
     * 设置蓝牙状态
     *
     * @param connected 是否已连接
     */
    private void setContionState(boolean connected) {
        // Connected shows the link icon and the active switch and clear images; disconnected shows
        // the progress spinner and the inactive images.
        if (connected) {
            home_link.setVisibility(View.VISIBLE);
            connecting.setVisibility(View.GONE);
            home_ble_state.setText(resources.getString(R.string.main_ble_content));
            home_switch.setImageResource(R.drawable.home_switch_on);
            home_clear.setImageResource(R.drawable.home_clear);
        } else {
            connecting.setVisibility(View.VISIBLE);
            home_link.setVisibility(View.GONE);
            home_ble_state.setText(resources.getString(R.string.main_ble_nocontent));
            home_switch.setImageResource(R.drawable.home_switch_close);
            home_clear.setImageResource(R.drawable.home_clear_off);

        }
    }

    /**
     * Length of the outgoing command; its last index, 19, holds the checksum.
     */
    private int lenght = 20;
    // 发给设备的指令，最后一个字节为校验和
    byte[] value = new byte[lenght];
    /**
     * @param data 收到指令
     */
    public void checkCommand(byte[] data) {
        // A null packet, one with the wrong header or length, or one with a bad checksum is only
        // logged and leaves all fields and views unchanged.
        if (data != null) {
            // At least 18 bytes are needed because fields are read up to index 17; bytes 0 and 1
            // must match the header.
            if (data.length > 17 && data[0] == 0x5a && data[1] == (byte) 0x80) {
                // The checksum is the byte sum of all bytes but the last, wrapping on overflow;
                // bytes 1, 2 and 3 sum to 6, which must equal the final byte.
                byte bCheckCode = 0;
                for (int i = 0; i < data.length - 1; i++) {
                    bCheckCode += data[i];
                }
                if (bCheckCode == data[data.length - 1]) {
                    // Byte 3 is the whole part and byte 4 hundredths; bytes 3 = 2 and 4 = 35 give
                    // 2.35, formatted to two decimals and parsed back.
                    distanceSingle = Float.parseFloat(format.format((data[3] & 0xFF) + (data[4] & 0xFF) * 0.01f));
                    // Byte 5 counts tens and byte 6 tenths; 1 and 25 give 10 + 2.5 = 12.5.
                    // Calories and speed below use the same scale.
                    distanceAll = (data[5] & 0xFF) * 10 + (data[6] & 0xFF) / 10.0f;
                    // Bytes 8 and 9 each get a leading zero below 10, so 5 and 12 give "05 : 12".
                    time = ((data[8] & 0xFF) > 9 ? (data[8] & 0xFF) : "0" + (data[8] & 0xFF)) + " : " + ((data[9] & 0xFF) > 9 ? (data[9] & 0xFF) : "0" + (data[9] & 0xFF));
                    timeFloat = data[8] & 0xFF;
                    calorie = (data[12] & 0xFF) * 10 + (data[13] & 0xFF) / 10.0f;// （卡路里）
                    // Byte 14 of zero marks the device as running; the command's byte 2 is set to
                    // match, so the next switch press sends the opposite state.
                    if ((data[14] & 0xFF) == 0) {
                        isStart = true;
                        value[2] = 0x00;
                        home_switch.setImageResource(R.drawable.home_switch_on);
                    } else {
                        isStart = false;
                        value[2] = 0x01;
                        home_switch.setImageResource(R.drawable.home_switch_off);
                    }
                    // Pulse 0 or 100 and above hides the animation; 1 to 99 adds to GVariable.rate
                    // and rateCount, which updateData averages into the uploaded heart rate.
                    if ((data[15] & 0xFF) == 0) {
                        home_hate_animation.setVisibility(View.GONE);
                        ((AnimationDrawable) home_hate_animation.getDrawable()).stop();
                    } else {
                        if ((data[15] & 0xFF) >= 100) {
                            home_hate_animation.setVisibility(View.GONE);
                            ((AnimationDrawable) home_hate_animation.getDrawable()).stop();
                        } else {
                            GVariable.rate += data[15] & 0xFF;
                            GVariable.rateCount++;
                            home_hate_animation.setVisibility(View.VISIBLE);
                            ((AnimationDrawable) home_hate_animation.getDrawable()).start();
                        }
                    }
                    speed = (data[16] & 0xFF) * 10 + (data[17] & 0xFF) / 10.0f;// （瞬时速度）
                    weight_Progress_Bar.setProgress(distanceSingle);
                    weight_Progress_Bar.setTime(time);
                    weight_Progress_Bar.setTimeAll(String.valueOf(distanceAll));
                    // The circle view gets the speed truncated to an int, so 12.5 becomes 12.
                    weight_Progress_Bar.changeView((int) speed);
                    String sub;
                    // The raw signed byte is compared here, but only zero matters, so it agrees
                    // with the masked checks above.
                    if (data[15] == 0) {
                        sub = "P";
                    } else {
                        sub = String.valueOf(data[15] & 0xFF) + "bpm";
                    }

                    SpannableString styledText = setStringValueForHate(sub);
                    home_hate_value.setText(styledText, TextView.BufferType.SPANNABLE);
                    showCalorie(calorie);

                } else {
                    // A checksum mismatch drops the packet; the received and computed sums are
                    // logged for comparison.
                    Log.i(TAG, "收到值：" + data[data.length - 1] + "app校验值：" + bCheckCode);
                }
            } else {
                Log.i(TAG, "不是本产品的数据");
            }
        } else {
            Log.i(TAG, "数据为空");
        }
    }

    /**
     * 显示消耗的卡路里
     *
     * @param calorie 已消耗的卡路里
     */
    private void showCalorie(float calorie) {
        // Sets the labels and the calorie value, then moves the calorie block vertically by the
        // calorie count modulo 150.
        home_buttom_kcaltext.setText(R.string.kcal);
        home_buttom_beforenumtext.setText(R.string.home_calbefore);
        home_buttom_kcalnumtext.setText(String.valueOf(calorie));//设置的是己消耗的热量
        //下面为数值上下浮动
        int dP = (int) calorie;
        // A calorie value of 310.7 gives 310, then 310 % 150 = 10 pixels of top margin; the offset
        // restarts at 0 every 150.
        dP = dP % 150;
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) home_bottom.getLayoutParams();
        linearParams.topMargin = dP;//设置己消耗卡路里的背景图片
        home_bottom.setLayoutParams(linearParams);

        // Unspecified specs measure each view at its natural size, so heights are known before the
        // next layout pass.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        home_hate.measure(w, h);
        home_buttom_kcaltext.measure(w, h);
        home_buttom_kcalnumtext.measure(w, h);
        home_buttom_beforenumtext.measure(w, h);

        int height_hate = home_hate.getMeasuredHeight();

        int height_kcaltext = home_buttom_kcaltext.getMeasuredHeight();
        int height_kcalnumtext = home_buttom_kcalnumtext.getMeasuredHeight();
        int height_beforenumtext = home_buttom_beforenumtext.getMeasuredHeight();

        RelativeLayout.LayoutParams linearParams_kcaltext = (RelativeLayout.LayoutParams) home_buttom_kcaltext.getLayoutParams();
        // Each top margin is dP plus the pulse block's height minus the view's own height, so the
        // bottoms of all three texts line up at the same y.
        linearParams_kcaltext.topMargin = dP + height_hate - height_kcaltext;//设置已消耗图片
        home_buttom_kcaltext.setLayoutParams(linearParams_kcaltext);

        RelativeLayout.LayoutParams linearParams_kcalnumtext = (RelativeLayout.LayoutParams) home_buttom_kcalnumtext.getLayoutParams();
        linearParams_kcalnumtext.topMargin = dP + height_hate - height_kcalnumtext;//设置已消耗热量的值
        home_buttom_kcalnumtext.setLayoutParams(linearParams_kcalnumtext);

        RelativeLayout.LayoutParams linearParams_beforenumtext = (RelativeLayout.LayoutParams) home_buttom_beforenumtext.getLayoutParams();
        linearParams_beforenumtext.topMargin = dP + height_hate - height_beforenumtext;//设置已消耗图片下面的文字
        home_buttom_beforenumtext.setLayoutParams(linearParams_beforenumtext);

        // MyView gets the same offset so its drawing stays in step with the moved texts.
        home_new_bottom.setNum(dP);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                // Fills the hidden overlay with the current trip distance, calories and date, then
                // opens the share panel on that overlay.
                if (getActivity() != null) {
                    Log.i(TAG, "sgart  distanceSingle=" + distanceSingle + ",calorie=" + calorie);
                    publish_distance.setText(String.valueOf(distanceSingle));
                    publish_calorie.setText(String.valueOf(calorie));
                    Calendar calendar = Calendar.getInstance();
                    // Calendar.MONTH counts from 0, so one is added for the shown month.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DATE);
                    publish_day.setText(String.valueOf(day));
                    publish_month.setText(String.valueOf(month) + "月");

                    OnekeyShare oks = new OnekeyShare();
                    Bitmap enableLogo = BitmapFactory.decodeResource(resources, R.drawable.radio_button_notifation_imgclick);
                    String label = resources.getString(R.string.discover);
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            // The list is cleared first so the publish screen gets just this one
                            // overlay image.
                            Bimp.bmp.clear();
                            Bimp.bmp.add(screenshot(publish_middle));
                            Intent intent = new Intent(getActivity(), DiscoveryPublishActivity.class);
                            intent.putExtra("fromDiary", true);
                            startActivity(intent);
                        }
                    };
                    oks.setCustomerLogo(enableLogo, label, listener);
                    // 关闭sso授权
                    oks.disableSSOWhenAuthorize();
                    oks.setViewToShare(publish_middle);
                    oks.setTitle(resources.getString(R.string.app_name));
                    oks.setTitleUrl(resources.getString(R.string.url));
                    oks.setText(resources.getString(R.string.contro));
                    // 启动分享GUI
                    oks.show(getActivity());
                }
                break;
            // Opens the user's own page only when getMainData has stored a user id.
            case R.id.fragment_my_photo:
                String userid = PreferenceUtil.getString(getActivity(), "id", "");
                if (!TextUtils.isEmpty(userid)) {
                    Intent intent = new Intent(getActivity(), DiscoverMySelfActivity.class);
                    intent.putExtra("id", userid);// userid
                    intent.putExtra("fromMine", true);// 跳转时跳转
                    startActivity(intent);
                }
                break;
            case R.id.home_rank_lin:// 跳转排行榜界面
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), MyRankActivity.class);
                    startActivity(intent);
                }
                break;
            // Needs a live connection; flips isStart and sets byte 2 to 0x01 when stopping or 0x00
            // when starting, then writes the packet.
            case R.id.home_switch:// 开关机
                if (GVariable.isConnection) {
                    if (isStart) {
                        isStart = false;
                        value[2] = (byte) 0x01;
                    } else {
                        isStart = true;
                        value[2] = (byte) 0x00;
                    }
                    // The checksum is rebuilt because byte 2 changed; the last byte is zeroed
                    // first so it is not counted in its own sum.
                    value[lenght - 1] = 0;
                    for (int i = 0; i < lenght - 1; i++) {
                        value[lenght - 1] += value[i];
                    }
                    if (GVariable.bluetoothLeService != null) {
                        GVariable.bluetoothLeService.WriteValue(value);
                    }
                    LogUtil.i(TAG, "开关=" + value[2]);
                } else {
                    if (getActivity() != null) {
                        ToastUtil.getShortToast(getActivity(), R.string.home_switch);
                    }
                }
                break;
            // Clears only when the trip has some distance, at least 1 calorie and at least 1 in
            // the time field; the record is uploaded before the device is told to clear.
            case R.id.home_clear:// 清零
                if (GVariable.isConnection) {
                    if (distanceSingle > 0.0f && calorie >= 1.0f && timeFloat >= 1.0f) {
                        updateData(calorie, timeFloat, distanceSingle, GVariable.rate, GVariable.rateCount);
                        // The heart-rate sums are reset so the next record averages only new
                        // samples.
                        GVariable.rate = 0;
                        GVariable.rateCount = 0;
                        if (getActivity() != null) {
                            PreferenceUtil.setString(getActivity(), "step", "");
                        }
                        // The clear flag is set for this one packet and reset right after writing,
                        // so later switch commands do not carry it.
                        value[3] = 0x01;
                        value[lenght - 1] = 0;
                        for (int i = 0; i < lenght - 1; i++) {
                            value[lenght - 1] += value[i];
                        }
                        if (GVariable.bluetoothLeService != null) {
                            GVariable.bluetoothLeService.WriteValue(value);
                        }
                        value[3] = 0x00;

                    }
                } else {
                    if (getActivity() != null) {
                        ToastUtil.getShortToast(getActivity(), R.string.home_switch);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns on the view's drawing cache and returns that cached bitmap; the view must already be
     * laid out for it to hold content.
     */
    public Bitmap screenshot(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Runs on the broadcast thread of the registering activity; connection flags are kept in
     * GVariable so the buttons can check them.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.i(TAG, "开始接受数据");
                setContionState(true);
                GVariable.isConnection = true;

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.i(TAG, "断开蓝牙");
                setContionState(false);
                // Stopping is done through performClick while GVariable.isConnection is still
                // true, so onClick sends the stop command instead of showing the toast.
                if (isStart) {
                    home_switch.performClick();
                }
                GVariable.isConnection = false;
                ((AnimationDrawable) home_hate_animation.getDrawable()).stop();

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.i(TAG, "准备接受数据");
                // Services being discovered also counts as connected, since data can now arrive.
                home_link.setImageResource(R.drawable.home_link);
                GVariable.isConnection = true;

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Each data broadcast carries one raw packet for checkCommand.
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                checkCommand(data);

            } else if ("com.zalvavex.spinning.UPDATE_ACTION.MainFragment".equals(action)) {// 更新用户数据
                getMainData();
            }
        }
    };

    private MyView poritonView = null;
    private boolean isStart = false;
    private TextView home_bottom;
    /**
     * Uploads one finished record with the "record" method; with no msgToken nothing is sent and
     * no dialog appears.
     */
    private void updateData(final Float calorie, final Float timeFloat, final Float distanceSingle, final Float rateFloat,
                            final int rateCount) {
        if (!TextUtils.isEmpty(GVariable.msgToken)) {
            RequestParams params = new RequestParams();
            String requestId = HKApplication.application.getAppId();
            params.put("deviceId", ((TelephonyManager) getActivity().getSystemService(Activity.TELEPHONY_SERVICE))
                    .getDeviceId());
            params.put("platType", "A");
            params.put("platDesc", Build.MODEL);
            params.put("requestId", requestId);
            params.put("method", "record");
            params.put("msgToken", GVariable.msgToken);

            // (int)(x * 10) / 10 is integer division, so values drop to whole numbers: 123.4
            // calories gives 1234 / 10 = 123.
            params.put("calorie", (int) (calorie * 10) / 10);
            params.put("time", (int) (timeFloat * 10) / 10);
            // Distance is multiplied by 1000 before the same truncation, so 2.35 becomes 2350.
            params.put("distance", (int) (distanceSingle * 1000 * 10) / 10);
            // The heart rate sent is the mean of the samples gathered in checkCommand; a sum of
            // 300 over 4 samples gives 75.
            params.put("heartbeat", (int) (rateFloat / rateCount * 10) / 10);
            lDialog.show();
            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
                public void setRequestURI(URI requestURI) {
                    Log.i(TAG, "MainBottonMyFragment/setRequestURI" + requestURI.toString());
                }

                public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.i(TAG, response.toString());
                    // Without a "result" object no toast is shown at all; an error text containing
                    // "null" counts as no error.
                    JSONObject result = response.optJSONObject("result");
                    if (result != null) {
                        String error = response.optString("error");
                        if (!TextUtils.isEmpty(error) && !error.contains("null")) { // 返回值不为空
                            if (getActivity() != null) {
                                ToastUtil.getShortToast(getActivity(), error);
                            }
                        } else {
                            if (getActivity() != null) {
                                ToastUtil.getShortToast(getActivity(), R.string.home_update_success);
                            }
                        }
                    }
                }

                ;

                public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (getActivity() != null) {
                        ToastUtil.getShortToast(getActivity(), R.string.getno);
                    }
                }

                ;

                // Closes the dialog whether the request succeeded or failed.
                public void onFinish() {
                    super.onFinish();
                    if (lDialog != null && lDialog.isShowing()) {
                        lDialog.dismiss();
                    }
                }

                ;
            });
        }

    }

    LoadingDialog lDialog;

    private DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));// 点作小数点，parseFloat才能读回

    /**
     * Loads the user profile with the "index" method, stores it in preferences and shows it.
     */
    private void getMainData() {
        final LoadingDialog lDialogdata = new LoadingDialog(getActivity());
        // The loading dialog appears only on the first call; later refreshes run without it.
        if (isShow) {
            isShow = false;
            lDialogdata.show();
        }
        RequestParams params = new RequestParams();
        String requestId = HKApplication.application.getAppId();
        params.put("deviceId", ((TelephonyManager) getActivity().getSystemService(Activity.TELEPHONY_SERVICE))
                .getDeviceId());
        params.put("platType", "A");
        params.put("platDesc", Build.MODEL);
        params.put("requestId", requestId);
        params.put("method", "index");
        params.put("msgToken", GVariable.msgToken);

        HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                if (lDialogdata != null && lDialogdata.isShowing()) {
                    lDialogdata.dismiss();
                }
            }

            @Override
            public void setRequestURI(URI requestURI) {
                Log.i(TAG, "MainFragment/setRequestURI" + requestURI.toString());
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (getActivity() != null) {
                    ToastUtil.getShortToast(getActivity(), R.string.getno);
                }
            }

            @Override
            public void onSuccess(int statusCode,
                                  org.apache.http.Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i(TAG, response.toString());
                JSONObject result = response.optJSONObject("result");
                // The activity is checked because the reply can arrive after the fragment is
                // detached.
                if (result != null && getActivity() != null) {
                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error) && !error.contains("null") && getActivity() != null) { // 返回值不为空
                        ToastUtil.getShortToast(getActivity(), error);
                    } else {
                        JSONArray appUserInfoResult = result.optJSONArray("appUserInfoResult");
                        if (appUserInfoResult != null && appUserInfoResult.length() > 0) {
                            // Only the first entry of appUserInfoResult is stored; the token is
                            // saved with it under "key_token".
                            JSONObject item = (JSONObject) appUserInfoResult.opt(0);
                            PreferenceUtil.setString(getActivity(), "key_token", GVariable.msgToken);
                            PreferenceUtil.setString(getActivity(), "useriamge",
                                    item.optString("userImg"));
                            PreferenceUtil.setString(getActivity(), "username", item.optString("nickName"));
                            PreferenceUtil.setString(getActivity(), "userrank", item.optString("userRank"));
                            PreferenceUtil.setString(getActivity(), "id", item.optString("id"));// userid
                        }
                        // Redraws avatar, name and rank from the values just stored; it also runs
                        // when the list is empty, keeping the earlier values.
                        setImageView();
                    }
                }
            }
        });
    }

    /**
     * Cleared after the first getMainData call so later calls skip the loading dialog.
     */
    private boolean isShow = true;

    Bitmap picRes, showPic;
    int picWidth, picHeight;
}
