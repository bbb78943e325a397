/*
 * Shows the signed-in user's profile page. The header holds the name, rank, follower count,
 * signature, a gender icon, and the avatar with a blurred copy behind it. Below the header is a
 * vertical stack of two child pages. RequestResult sends a "my" request when the fragment becomes
 * visible, when the refresh broadcast arrives, or when the info screen returns. A successful reply
 * builds a MyBean, and refreshView fills the header and MyOneFragment, then rebroadcasts the bean
 * as "MYDATA" inside the app package. Before any reply, setTopImage fills the header from stored
 * preferences, and the up button and page swipes keep isUp, the arrow icon and the stack's page in
 * step.
 */
package com.zalvavex.spinning.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.activity.MyInfomationActivity;
import com.zalvavex.spinning.activity.MySettingActivity;
import com.zalvavex.spinning.bean.MyBean;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.FastblurUnit;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.FlippableStackView;
import com.zalvavex.spinning.view.StackPageTransformer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fragment中主页的我
 */
public class MainBottonMyFragmentNew extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener
{
    /**
     * Tag for every log call in this fragment, including the ones inside the request callbacks.
     */
    private String TAG = "MainBottonMyFragment";

    /** 刷新整个fragment界面 **/
    private BroadcastReceiver updatereceiver = new BroadcastReceiver()
    {
        // Registered in onStart for the UPDATE_ACTION.MineFragment action; each matching broadcast
        // re-runs the request with an empty photoUrl, so the avatar is taken from preferences
        // again.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // 刷新整个fragment界面
            RequestResult("");
        }
    };


    // 异步处理图片加载问题
    private ImageLoader imgLoader = ImageLoader.getInstance();

    /**
     * Created by the first RequestResult that reaches the dialog step and then kept, so the
     * onFinish of that or any later request can still find and dismiss it.
     */
    private LoadingDialog loading;

    /**
     * Null until the first successful reply; each later success replaces it with a new bean rather
     * than updating the old one.
     */
    private MyBean myBean;
    private ImageView my_up;
    private View     my_up_btn;

    private ImageView my_photo;
    private ImageView my_sex;
    private TextView  my_info_fans;
    private TextView  my_info_rank;
    private TextView  my_info_name;
    private TextView  my_introduction;
    private ImageView my_photo_bg;
    private ImageView my_photo_outSide;
    private ImageView my_photo_outSideother;

    /**
     * The page that refreshView pushes praise and follower counts into; instantiateItem swaps in
     * the instance the fragment manager actually shows.
     */
    private MyOneFragment myOneFragment;
    /**
     * Order matters: index 0 is MyTwoFragment and index 1 is MyOneFragment, and both the up button
     * and onPageSelected map positions 0 and 1 by this order.
     */
    private List<Fragment>  mViewPagerFragments;

    private StackFragmentAdapter mPageAdapter;
    private Resources resources;
    /**
     * Read fresh from preferences on every request, so a new login's token is used without
     * recreating the fragment.
     */
    private String msgToken;
    private FlippableStackView mFlippableStack;

    /**
     * Starts true and is set false the first time the loading dialog is shown.
     */
    private boolean isShow = true;


    /**
     * True while the stack is on page 1 (MyOneFragment) with the my_up arrow; starts true, and the
     * up button and onPageSelected flip it together with the icon.
     */
    private Boolean isUp   = true;



    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_my_new, null);
        my_photo_bg = (ImageView) view.findViewById(R.id.my_photo_bg);
        my_up = (ImageView) view.findViewById(R.id.my_up);
        my_up_btn = (View) view.findViewById(R.id.my_up_btn);
        my_photo = (ImageView) view.findViewById(R.id.my_photo);
        my_sex = (ImageView) view.findViewById(R.id.my_sex);
        my_photo_outSide = (ImageView) view.findViewById(R.id.my_photo_outSide);
        my_photo_outSideother = (ImageView) view.findViewById(R.id.my_photo_outSideother);
        my_info_fans = (TextView) view.findViewById(R.id.my_info_fans);
        my_info_rank = (TextView) view.findViewById(R.id.my_info_rank);
        my_info_name = (TextView) view.findViewById(R.id.my_info_name);
        my_introduction = (TextView) view.findViewById(R.id.my_introduction);
        View right = (View) view.findViewById(R.id.right);
        mFlippableStack = (FlippableStackView) view.findViewById(R.id.flippable_stack_view);

        // MyTwoFragment goes in first so it sits at position 0; see the field comment for who
        // depends on this.
        mViewPagerFragments = new ArrayList<Fragment>();
        myOneFragment = new MyOneFragment();
        MyTwoFragment myTwoFragment  = new MyTwoFragment();
        mViewPagerFragments.add(myTwoFragment);
        mViewPagerFragments.add(myOneFragment);
        // Pages are held by the activity's fragment manager, not this fragment's child manager,
        // which is why instantiateItem may get back pages the manager already kept.
        mPageAdapter = new StackFragmentAdapter(getActivity().getSupportFragmentManager(),
                mViewPagerFragments);

        mFlippableStack.initStack(4, StackPageTransformer.Orientation.VERTICAL);
        mFlippableStack.setAdapter(mPageAdapter);
        mFlippableStack.setOnPageChangeListener(this);
        right.setOnClickListener(this);
        my_up_btn.setOnClickListener(this);
        my_photo_outSide.setOnClickListener(this);
        my_photo_outSideother.setOnClickListener(this);
        // Fills the header from stored name, rank and avatar right away, so the page is not blank
        // while the first request runs.
        setTopImage("");
        return view;
    }


    /**
     * 设置可见状态刷新网络
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Each time the parent marks this page visible, a new request is sent; becoming hidden
        // only logs.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            RequestResult("");
        }
        LogUtil.i(TAG, "isVisibleToUser=" + isVisibleToUser);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The action string must match what senders use, or the refresh receiver never fires.
        IntentFilter filter = new IntentFilter("com.zalvavex.spinning.UPDATE_ACTION.MineFragment");
        // 注册刷新整个fragment界面的广播
        getActivity().registerReceiver(updatereceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Kept while stopped, so the refresh a new login sends from its screen still arrives;
        // released with the fragment.
        getActivity().unregisterReceiver(updatereceiver);
    }

    /**
     * An empty userImage falls back to the stored "useriamge" value. Name and rank are only set
     * when their stored values are non-empty, so old text stays otherwise. The blurred background
     * is only replaced once the avatar finishes loading.
     */
    private void setTopImage(String userImage)
    {
        // 赋值
        if (TextUtils.isEmpty(userImage))
        {
            userImage = PreferenceUtil.getString(getActivity(), "useriamge", "");
        }
        String userName = PreferenceUtil.getString(getActivity(), "username", "");
        String rank = PreferenceUtil.getString(getActivity(), "userrank", "");
        if (!TextUtils.isEmpty(userName))
        {

            my_info_name.setText(userName);

        }
        if (!TextUtils.isEmpty(userImage))
        {
            // 第一个参数是图片URI address
            ImageLoader.getInstance().displayImage(userImage, my_photo,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {

                            // A bitmap with a null config is skipped, so the background keeps its
                            // previous image; otherwise it is blurred with radius 15.
                            if (loadedImage.getConfig() != null) {
                                my_photo_bg.setImageBitmap(FastblurUnit.fastblur(loadedImage,
                                        15));
                            }

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

        }
        if (!TextUtils.isEmpty(rank))
        {
            my_info_rank.setText(rank);
        }
    }





    @Override
    public void onClick(View v)
    {
        // The two outer photo views share one branch and open the info screen; the up button
        // toggles the stack.
        switch (v.getId())
        {
        case R.id.right:// 设置

            if (getActivity() != null)
            {
                Intent intent = new Intent(getActivity(), MySettingActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.my_photo_outSide :
        case R.id.my_photo_outSideother :// 资料
            if (getActivity() != null)
            {
                Intent intent = new Intent(getActivity(), MyInfomationActivity.class);
                intent.putExtra("myBean", myBean);
                // Request code 0 is the case onActivityResult handles; the current myBean travels
                // as the "myBean" extra.
                startActivityForResult(intent, 0);

            }
            break;

        case R.id.my_up_btn:
            // With isUp true, the stack moves to page 0 (MyTwoFragment), the arrow becomes my_down
            // and isUp turns false; the else branch reverses all three.
            if (isUp) {
                mFlippableStack.setCurrentItem(0);
                my_up.setImageResource(R.drawable.my_down);
                isUp = false;
            } else {
                mFlippableStack.setCurrentItem(1);
                my_up.setImageResource(R.drawable.my_up);
                isUp = true;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent, such as leaving the info screen without setting one, causes no
        // refresh.
        if (data != null)
        {
            switch (requestCode)
            {
            case 0:
                LogUtil.i(TAG, "出来后 图片和值都刷新" + data.getStringExtra("URL"));
                if(TextUtils.isEmpty(data.getStringExtra("URL")))
                {
                    RequestResult("");
                }else
                {
                    RequestResult("file://"+data.getStringExtra("URL"));
                }

                break;

            default:
                break;
            }
        }
    }

    private void RequestResult(final String photoUrl)
    {
        msgToken = PreferenceUtil.getString(getActivity(), "key_token", "");
        // Without a stored token, nothing is sent and no dialog appears, so the header keeps its
        // preference values.
        if (!TextUtils.isEmpty(msgToken))
        {
            RequestParams params = new RequestParams();

            params.put("platType", "A");
            params.put("platDesc", android.os.Build.MODEL);
            String requestId = HKApplication.application.getAppId();
            params.put("requestId", requestId);
            params.put("method", "my");
            params.put("msgToken", msgToken);

            if (getActivity() != null)
            {
                // isShow is cleared before showing, so only the first call ever displays the
                // dialog; later calls keep it in the field, so an onFinish still closes it.
                if (isShow)
                {
                    isShow = false;
                    loading = new LoadingDialog(getActivity());
                    loading.show();
                }
            }
            // The reply arrives asynchronously, so every callback re-checks getActivity() before
            // touching a toast or refreshing the views.
            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    if (getActivity() != null)
                    {
                        // A failed request shows only a network-error toast; myBean and the views
                        // stay as they were.
                        ToastUtil.getShortToast(getActivity(), R.string.networkerror);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    LogUtil.i(TAG, response.toString());
                    JSONObject jsonObject = response.optJSONObject("result");
                    // A reply without a "result" object, or one that comes after the fragment has left
                    // its activity, is ignored, with no toast.
                    if (jsonObject != null && getActivity() != null)
                    {
                        String error = response.optString("error");
                        // Any non-empty error text without "null" in it is shown as a toast and
                        // the data is dropped; Android's optString turns a JSON null into the text
                        // "null", which this check skips.
                        if (!TextUtils.isEmpty(error) && !error.contains("null") && getActivity() != null)
                        {
                            ToastUtil.getShortToast(getActivity(), error);
                        }
                        else
                        {
                            LogUtil.i(TAG, "result=" + response.optString("result"));
                            myBean = new MyBean();
                            myBean.setUserImg(jsonObject.optString("userImg"));
                            myBean.setFollowerCount(jsonObject.optString("followerCount"));
                            myBean.setNickName(jsonObject.optString("nickName"));
                            myBean.setUserRank(jsonObject.optString("userRank"));
                            myBean.setSex(jsonObject.optString("gender"));
                            myBean.setUserSignature(jsonObject.optString("userSignature"));
                            // time, distance and calorie come from the nested "sumRecord" object,
                            // not from "result" itself; without it they stay unset.
                            JSONObject sumRecordJsonObject = jsonObject.optJSONObject("sumRecord");
                            if (sumRecordJsonObject != null)
                            {
                                myBean.setTime(sumRecordJsonObject.optString("time"));
                                myBean.setDistance(sumRecordJsonObject.optString("distance"));
                                myBean.setCalorie(sumRecordJsonObject.optString("calorie"));
                            }
                            myBean.setBirthday(jsonObject.optString("birthday"));
                            myBean.setAge(jsonObject.optString("age"));

                            myBean.setHeight(jsonObject.optString("height"));
                            myBean.setWaistline(jsonObject.optString("waistline"));

                            myBean.setHipline(jsonObject.optString("hipline"));

                            myBean.setWeight(jsonObject.optString("weight"));
                            // optInt gives 0 when the key is missing or not a number, so absent
                            // counts reach MyOneFragment as 0.
                            myBean.setNewPraiseCount(jsonObject.optInt("newPraiseCount"));
                            myBean.setNewFollowerCount(jsonObject.optInt("newFollowerCount"));
                            // photoUrl is passed through unchanged, so a locally chosen image from
                            // onActivityResult is shown instead of the server's userImg.
                            refreshView(photoUrl);
                        }
                    }

                }

                @Override
                public void setRequestURI(URI requestURI)
                {
                    // 只记录路径, 查询参数中带有msgToken
                    LogUtil.i(TAG, "MainBottonMyFragment/setRequestURI" + requestURI.getPath());
                }

                @Override
                public void onFinish()
                {
                    // Runs after success or failure alike, so the dialog closes whichever way the
                    // request ends.
                    super.onFinish();
                    if (loading != null && loading.isShowing())
                    {
                        loading.dismiss();
                    }
                }
            });
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps a swipe in step with the up button: position 0 shows the my_down arrow with isUp
        // false, any other position shows my_up with isUp true.
        if (position==0) {
            mFlippableStack.setCurrentItem(0);
            my_up.setImageResource(R.drawable.my_down);
            isUp = false;
        } else {
            mFlippableStack.setCurrentItem(1);
            my_up.setImageResource(R.drawable.my_up);
            isUp = true;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 刷新页面值
     * @param  photoUrl
     */
    private void refreshView(String photoUrl)
    {
        // 刷新 如果值不为空 则赋值 否则 赋值为空
        my_info_fans.setText(myBean.getFollowerCount());
        // Unlike setTopImage, these overwrite the views with whatever the reply holds, empty
        // strings included.
        my_info_name.setText(myBean.getNickName());
        my_info_rank.setText(myBean.getUserRank());
        my_introduction.setText(myBean.getUserSignature());
        // Pushes the new praise and follower counts into whichever MyOneFragment instance the
        // adapter last recorded.
        myOneFragment.reshView(myBean.getNewPraiseCount(),myBean.getNewFollowerCount());
        // The gender text only needs to contain the R.string.man text to get the boy icon; a null
        // or any other value shows the girl icon.
        if (myBean.getSex() == null
                || !myBean.getSex().contains(getResources().getString(R.string.man)))
        {
            my_sex.setImageResource(R.drawable.girl_icon);
        }
        else
        {
            my_sex.setImageResource(R.drawable.boy_icon);
        }
        // Runs after the reply's nickname and rank are set, so non-empty stored name and rank
        // values replace them in the header.
        setTopImage(photoUrl);
        // setPackage limits the "MYDATA" broadcast to receivers in this app's own package; it is
        // only sent while attached to an activity.
        Intent intentData = new Intent("MYDATA");
        intentData.putExtra("DATA", myBean);
        if (getActivity() != null)
        {
            intentData.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intentData);
        }
    }

    /**
     * Serves the fixed page list by index, so getCount is the list size, two here.
     */
    private class StackFragmentAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> fragments;

        public StackFragmentAdapter(FragmentManager fm, List<Fragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The manager may hand back a page it kept (a recreated activity restores them), and
            // refreshView must reach that page, not the unused new one.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Only MyOneFragment is tracked because it is the only page refreshView writes to;
            // MyTwoFragment is returned untouched.
            if (fragment instanceof MyOneFragment)
            {
                myOneFragment = (MyOneFragment) fragment;
            }
            return fragment;
        }
    }

}
