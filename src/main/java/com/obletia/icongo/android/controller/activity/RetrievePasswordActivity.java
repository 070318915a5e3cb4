/*
 * Resets a forgotten password in two network steps: the phone field is sent with command 10 to
 * request a verification code, then phone, code and new password go out with command 100002.
 * Replies for both ids come back through processData, which shows dialogs or toasts. TimeCount is
 * shared state: it is created and started only by onGetTelVrfCodeClick, while processData cancels
 * it on failure so the code button is usable again at once. Focus listeners on the two password
 * fields warn early about length and mismatch, and onClick checks the fields again before
 * submitting.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordActivity extends BaseActivity {

    /**
     * Button that requests a code; it also shows the countdown text and is disabled while the
     * countdown runs.
     */
    private Button btn_get_tel_vrf;
    private EditText et_confirmpassword;
    private EditText et_newpassword;

    /**
     * Null until the first valid code request, so only paths reached after that request may touch
     * it.
     */
    private TimeCount timeCount;
    /**
     * Countdown that holds the code button disabled between requests and shows the remaining
     * seconds on it.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture,long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            btn_get_tel_vrf.setEnabled(true);
            btn_get_tel_vrf.setText("取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Integer division drops the fraction, so 59400 ms left shows as "59秒".
            btn_get_tel_vrf.setText(millisUntilFinished/1000+"秒");
        }
    }

    @Override
    public void processData(int cmdReq, Object obj) {

        if(null == obj){
            Toast.makeText(getApplicationContext(), "网络连接失败,请检查网络！", Toast.LENGTH_LONG).show();
            return;
        }

        Log.i("RetrievePasswordActivity", obj.toString());

        // Reply to the code request: code 0 means the SMS was sent, and anything else shows the
        // server's errmsg.
        if(10 == cmdReq){
            JSONObject jsonObj = (JSONObject) obj;
            try {
                int code = jsonObj.getInt("code");
                if (0 == code) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("验证码");
                    builder.setPositiveButton("确定", null);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage("已发送");
                    builder.show();

                } else {
                    String errMsg = jsonObj.getString("errmsg");
                    Toast.makeText(getApplicationContext(), errMsg , Toast.LENGTH_LONG).show();
                    // Cancel alone would leave the button disabled with stale text, so onFinish is
                    // called by hand to re-enable it and restore its label.
                    timeCount.cancel();
                    timeCount.onFinish();
                }

            } catch (JSONException e) {
                System.out.println("Json parse error");
                e.printStackTrace();
                // A reply that cannot be parsed also ends the countdown, so the user can ask for a
                // new code right away.
                timeCount.cancel();
                timeCount.onFinish();
            }
        }else if(100002 == cmdReq) {
            //点击确定后的处理
            JSONObject jsonObj = (JSONObject) obj;
            try {
                // The reset reply nests code and errmsg inside a "result" object, unlike the flat
                // reply for command 10.
                JSONObject result = (JSONObject) jsonObj.get("result");
                int code = result.getInt("code");

                if (0 == code) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("信息提示");
                    builder.setPositiveButton("确定", null);
                    builder.setIcon(android.R.drawable.ic_dialog_info);

                    String msg = result.getString("errmsg");
                    // The server may return an empty errmsg on success, and a default confirmation
                    // is shown in that case.
                    if (msg.length() == 0) {
                        msg = "新密码已成功设置，请牢记。";
                    }

                    builder.setMessage(msg);
                    builder.show();

                } else {
                    // Falls back to a generic text when errmsg is empty, so the toast is never
                    // blank.
                    String strErrMsg = "未知错误";
                    String errMsg = result.getString("errmsg");
                    if (!errMsg.equalsIgnoreCase("")) {
                        strErrMsg = errMsg;
                    }
                    Toast.makeText(getApplicationContext(), strErrMsg, Toast.LENGTH_LONG).show();

                }

            } catch (JSONException e) {
                System.out.println("Json parse error");
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "服务器返回数据错误", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A pending countdown would otherwise call into the button of a destroyed activity.
        if (timeCount != null)
            timeCount.cancel();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        APP = (CairconApplication)getApplication();
        setContentView(R.layout.activity_retrieve_password);
        TextView textView= (TextView) findViewById(R.id.tv_title_name);
        textView.setText("忘记密码");

        btn_get_tel_vrf = (Button) findViewById(R.id.btn_get_tel_vrf);

        et_newpassword = (EditText) findViewById(R.id.et_newpassword);
        et_newpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {

                    // Bounds are inclusive: 6 or 18 characters pass, while 5 or 19 bring up the
                    // dialog. The check runs only when focus leaves the field.
                    if (et_newpassword.getText().toString().length() < 6 || et_newpassword.getText().toString().length() > 18) {
                        Log.i("pwd", "length " + et_newpassword.getText().toString().length());
                        AlertDialog.Builder b = new AlertDialog.Builder(RetrievePasswordActivity.this);
                        b.setTitle("信息提示");
                        b.setMessage("密码数在6~18位之间，请重新输入。");
                        b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog ad = b.create();
                        ad.show();
                    }
                }

            }
        });

        et_confirmpassword = (EditText) findViewById(R.id.et_confirmpassword);
        et_confirmpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    String pwd1 = et_newpassword.getText().toString();
                    // The mismatch check is skipped while the first password is out of range, so
                    // the user never sees both warnings for the same input.
                    if (pwd1.length() >= 6 && pwd1.length() <= 18) {
                        String pwd2 = et_confirmpassword.getText().toString();
                        if (!pwd1.equals(pwd2)) {
                            AlertDialog.Builder b = new AlertDialog.Builder(RetrievePasswordActivity.this);
                            b.setTitle("信息提示");
                            b.setMessage("两次输入的密码不同，请重新输入");
                            b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog ad = b.create();
                            ad.show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Checks run in a fixed order and only the first failure is reported: empty phone, empty code,
     * empty password, then mismatch. The 6–18 length rule is not part of these checks.
     */
    public void onClick(View v){

        EditText et_tel = (EditText) findViewById(R.id.et_telnum);
        EditText et_tel_vef = (EditText) findViewById(R.id.et_tel_vef);

        if(et_tel.getText().length() == 0){
            Toast.makeText(getApplicationContext(), "手机号码不能为空", Toast.LENGTH_LONG).show();
        }
        else if(et_tel_vef.getText().length() == 0){
            Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_LONG).show();
        }
        else if(et_newpassword.getText().length() == 0 || et_confirmpassword.getText().length() == 0){
            Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_LONG).show();
        }
        else if (!et_newpassword.getText().toString().equals(et_confirmpassword.getText().toString())) {

            Log.i("密码比较", "mismatch");

            Toast.makeText(getApplicationContext(), "两次输入的密码不一致.", Toast.LENGTH_LONG).show();
        }
        else
        {
            JSONObject jsonObject = new JSONObject();
            try {
                // The command id is sent inside the payload and also passed to getAsyncData, which
                // is the id processData matches.
                jsonObject.put("cmd", 100002);	//命令ID
                jsonObject.put("tel", et_tel.getText().toString());	//数据
                jsonObject.put("pwd", et_newpassword.getText().toString());	//数据
                jsonObject.put("tel_vef_code", et_tel_vef.getText().toString());	//验证码

                getAsyncData(100002, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onGetTelVrfCodeClick(View v) {

       EditText et_tel = (EditText) findViewById(R.id.et_telnum);
        String strNO = et_tel.getText().toString();
        // Only the length is checked, so any 11 characters are accepted as a phone number.
        if (strNO.length() != 11) {
            Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_LONG).show();
        }
        else
        {

            Map<String, Object> mapParam = new HashMap<String, Object>();
            mapParam.put("account", et_tel.getText().toString());
            // Parameters for the code request; "model" tells the server that the code is meant for
            // a forgotten password.
            mapParam.put("veftype", 1);
            mapParam.put("model", "forgetPw");
            mapParam.put("check", 1);

            getAsyncData(10, mapParam);

            // 60000 ms total at 1000 ms steps gives a one-minute lockout, with the label counting
            // down about once a second.
            timeCount = new TimeCount(60000, 1000);
            btn_get_tel_vrf.setEnabled(false);
            timeCount.start();
        }
    }
}
