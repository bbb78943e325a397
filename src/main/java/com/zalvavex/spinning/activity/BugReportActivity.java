/*
 * Shows a crash report screen with the error text from the "error" extra, then either uploads it
 * or quits. Cancel finishes the activity and falls through to ending the process. Submit sends the
 * report with device and token fields through HttpUtil.get and returns early. The handler's
 * onFinish then finishes the activity and ends the process after both success and failure. outTime
 * is set to true before the request and reset to false in both the success and failure callbacks.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

public class BugReportActivity extends Activity implements View.OnClickListener {
    private String errorInfo;
    private Boolean outTime;
    protected static final String TAG = "BugReportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bug_report_activity);

        // If the extra is missing this is null, and the string concatenation below then shows the
        // word "null" under the apology text.
        errorInfo = getIntent().getStringExtra("error");

        TextView btn_submit = (TextView) findViewById(R.id.btn_submit);
        TextView btn_cancle = (TextView) findViewById(R.id.btn_cancle);
        TextView text_bug = (TextView) findViewById(R.id.text_bug);

        String sorry = getResources().getString(R.string.bug_explain);
        text_bug.setText(sorry + "\n" + errorInfo);

        btn_submit.setOnClickListener(this);
        btn_cancle.setOnClickListener(this);
        PushAgent.getInstance(BugReportActivity.this).onAppStart();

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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancle:
                finish();
                break;
            case R.id.btn_submit:
                // 报告发出后(onFinish)再结束进程
                submitBug();
                // Returning here skips the exit code below, so the process stays alive until the
                // request's onFinish ends it.
                return;
        }

        // 无论点击哪个按钮都结束进程
        finish();
        // Only cancel reaches this point, because submit returns early and only these two buttons
        // have listeners.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * Returns the package versionCode, or 0 when the package lookup throws.
     */
    private int getVersion() {
        int i = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            i = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Packs the report as request parameters: the application's app id, the telephony device id, a
     * fixed "A" platform type, the device model, the global message token, the method name
     * "recordError" and the error text. These go to Urls.address with HttpUtil.get.
     */
    private void submitBug() {
        RequestParams params = new RequestParams();
        String requestId = HKApplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
        params.put("requestId", requestId);
        params.put("deviceId", tm.getDeviceId());
        params.put("platType", "A");
        params.put("platDesc", Build.MODEL);
        params.put("msgToken", GVariable.msgToken);
        params.put("method", "recordError");
        params.put("error", errorInfo);

        outTime = true;
        // The anonymous handler drives the rest of the flow, since the process exit lives in its
        // onFinish rather than in onClick.
        HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
            @Override
            public void setRequestURI(URI requestURI) {
                LogUtil.i(TAG, "submitBug/setRequestURI", requestURI.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                outTime = false;
                LogUtil.i(TAG, "submitBug/onSuccess", response.toString());
                // The success toast appears only when a "result" object is present and the
                // top-level "error" string is empty. A response without "result" shows no toast at
                // all.
                JSONObject result = response.optJSONObject("result");
                if (result != null) {
                    String error = response.optString("error");
                    if (TextUtils.isEmpty(error)) {
                        Toast.makeText(BugReportActivity.this, getResources().getString(R.string.upload_success), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // The server's error text is shown as is, but the process still exits in
                        // onFinish, so the toast may be cut short.
                        Toast.makeText(BugReportActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                outTime = false;
                if (BugReportActivity.this != null) {
                    ToastUtil.getShortToast(BugReportActivity.this, R.string.getno);
                }
            }

            // Runs after both success and failure, so every submit ends with the activity closed
            // and the process gone.
            @Override
            public void onFinish() {
                super.onFinish();
                finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        });

    }

}
