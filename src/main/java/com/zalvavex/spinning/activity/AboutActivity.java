/*
 * Shows an about screen with the app name and version, and sends taps on its rows to a share
 * sheet, in-app web pages or an email draft. onCreate inflates the layout, registers the rows and
 * back button with the one onClick handler, styles the arrow icons and fills in the version label.
 * onClick dispatches on the view id: the share row and its arrow open the same share sheet, the
 * agreement and website rows start WebViewActivity with url and title extras, and the email row
 * builds a support message. Analytics sessions open in onResume and close in onPause.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class AboutActivity extends Activity implements View.OnClickListener {
    private TextView app_version;

    /**
     * Cached in onCreate and read by onClick and sendEmail, so those must not run before onCreate.
     */
    private Resources resources;
    private String httpurlDown;
private  String TAG="AboutActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_activity);
        resources = this.getResources();
        // Reports the app start to the push SDK each time this screen is created.
        PushAgent.getInstance(AboutActivity.this).onAppStart();
        // 版本号
        app_version = (TextView) findViewById(R.id.app_version);
        RelativeLayout layout_priase = (RelativeLayout) findViewById(R.id.layout_priase);
        //服务条款
        RelativeLayout layout_useragreeent = (RelativeLayout) findViewById(R.id.layout_useragreeent);
        //官网地址
        RelativeLayout layout_guanwang = (RelativeLayout) findViewById(R.id.layout_guanwang);
        //联系邮箱
        RelativeLayout layout_email = (RelativeLayout) findViewById(R.id.layout_email);

        layout_priase.setOnClickListener(this);
        layout_useragreeent.setOnClickListener(this);
        layout_guanwang.setOnClickListener(this);
        layout_email.setOnClickListener(this);

        // initFont does more than style icons: it also registers the back button and the share
        // arrow as click targets, so removing it would leave both dead.
        initFont();
        getVersionInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initFont() {
        TextView healthinfo_button_back = (TextView) findViewById(R.id.healthinfo_button_back);
        TextView al_youjiantoutwo = (TextView) findViewById(R.id.al_youjiantoutwo);
        TextView al_youjiantouthree = (TextView) findViewById(R.id.al_youjiantouthree);
        TextView al_youjiantoufour = (TextView) findViewById(R.id.al_youjiantoufour);
        TextView contact_right_arrow = (TextView) findViewById(R.id.contact_right_arrow);
        View back_btn = (View) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        contact_right_arrow.setOnClickListener(this);
        // Each back or arrow TextView is handed to AliIconUtil.initIcon with this activity as
        // context.
        AliIconUtil.initIcon(this, healthinfo_button_back);
        AliIconUtil.initIcon(this, al_youjiantoutwo);
        AliIconUtil.initIcon(this, al_youjiantouthree);
        AliIconUtil.initIcon(this, al_youjiantoufour);
        AliIconUtil.initIcon(this, contact_right_arrow);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            //分享
            case R.id.contact_right_arrow:
            // Falls through on purpose, so tapping the arrow or anywhere on the rate row opens the
            // same share sheet.
            case R.id.layout_priase:

                OnekeyShare oks = new OnekeyShare();
                //关闭sso授权
                oks.disableSSOWhenAuthorize();


                oks.setTitle(resources.getString(R.string.app_name));
                oks.setTitleUrl("http://www.vendor.example/dgdc/171217.jhtml");
                oks.setText(resources.getString(R.string.com_share));
                oks.setImageUrl("http://www.vendor.example/u/cms/www/201610/26104650w3d9.png");
                oks.setUrl("http://www.vendor.example/dgdc/171217.jhtml");
                oks.setText(resources.getString(R.string.com_sharetext));
                // 启动分享GUI
                oks.show(this);


                break;
            case R.id.layout_useragreeent:
                // Both web rows reuse WebViewActivity and differ only in the url and title extras
                // they pass.
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://www.vendor.example/wm/44753.jhtml");
                intent.putExtra("title", getResources().getString(R.string.contact_us_useragreement));
                startActivity(intent);
                break;
            case R.id.layout_guanwang:
                Intent intent1 = new Intent(AboutActivity.this, WebViewActivity.class);
                intent1.putExtra("url", "http://www.vendor.example");
                intent1.putExtra("title", getResources().getString(R.string.com_web));
                startActivity(intent1);


                break;
            case R.id.layout_email:
                sendEmail();
                break;
        }
    }

    /**
     * Builds the label as app name, " V", then versionName, e.g. name "Spin" with version "1.2"
     * gives "Spin V1.2". If the package lookup fails, the label keeps the text from the layout.
     */
    private void getVersionInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            app_version.setText(getResources().getString(R.string.app_name) + " V" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    //发送邮件
    protected void sendEmail() {

        // ACTION_SENDTO with a mailto URI limits the handlers to apps that accept the mailto
        // scheme, with the support address filled in as recipient.
        Uri uri = Uri.parse("mailto:support@vendor.example");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        //增加邮件内容
        StringBuffer emailContent = new StringBuffer();

        // The body starts with two blank lines, leaving room for the user's message above the
        // device details. The labels and values that follow are appended with no separators
        // besides what the string resources contain.
        emailContent.append("\n\n");
        emailContent.append(resources.getString(R.string.system));//系统版本
        emailContent.append(Build.VERSION.RELEASE);

        // Stays null when the lookup fails, and the null check below then leaves the version value
        // out while keeping its label.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //app版本
        emailContent.append(resources.getString(R.string.app_name) + resources.getString(R.string.app));

        if (packageInfo != null) {
            emailContent.append(packageInfo.versionName);
        }
        emailContent.append(resources.getString(R.string.myname));//昵称
        // Read from the "username" preference; an empty default leaves the nickname label with
        // nothing after it.
        String nickName = PreferenceUtil.getString(this, "username", "");
        emailContent.append(nickName);


        Log.i(TAG, "emailContent=" + emailContent.toString());
        intent.putExtra(Intent.EXTRA_TEXT, emailContent.toString());


        //设置邮件默认标题
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        // createChooser makes the picker appear on every tap, even when a default mail app is set.
        this.startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
    }



}
