/*
 * Binds an air conditioner to the current account by scanning a QR code or typing its registration
 * and verification codes. A scan goes to CaptureActivity with request 0. The barcode that comes
 * back fills the fields and also starts command 110016, which checks whether the unit is already
 * bound. onSaveClick sends command 5122 to bind the unit, and on success the user can go to
 * NetworkActivity with request 1. Returning from it, or choosing not to, leads to MainNavActivity.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanBindActivity extends BaseActivity {

    EditText	et_name;
    EditText	et_regcode;
    EditText	et_vefcode;
    TextView	tv_tip;

    String		m_tel;
    String		m_pwd;

    /**
     * Opened in onCreate on the "accountinfo" store, from which the saved account and password are
     * read.
     */
    SharedPreferences sp = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_bind);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sp = getSharedPreferences("accountinfo", Context.MODE_PRIVATE);
        et_regcode = (EditText) findViewById(R.id.et_regcode);
        et_vefcode = (EditText) findViewById(R.id.et_vefcode);
        et_name	 	=  (EditText) findViewById(R.id.et_name);
        tv_tip		=  (TextView) findViewById(R.id.tv_tip);

        m_tel		= sp.getString("account", null);
        m_pwd	= sp.getString("password", null);
    }

    public void onScanClick(View v) {
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 0 tells onActivityResult that the reply holds a scanned barcode.
        startActivityForResult(intent, 0);
    }

    public void onNavClick(View v){

        Intent intent = new Intent(ScanBindActivity.this,MainNavActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(0 == requestCode)
        {
            if (null != data) {
                String strCode = data.getStringExtra("barcode");
                // Codes shorter than 3 characters are ignored without any message.
                if (strCode.length() >= 3) {
                    // 判断是否已注册
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("cmd", 110016);
                        obj.put("regcode", strCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The bound-check is sent before the format check below, so it runs even when
                    // the fields are then rejected.
                    getAsyncData(110016, obj);

                    // "ABC-123" fills regcode "ABC" and vefcode "123". "A-B-C" gives three parts
                    // and "ABC-" gives one, because split drops trailing empty strings, and both
                    // show the format error.
                    if (strCode.contains("-")) {
                        String[] item = strCode.split("-");
                        if (item.length == 2) {
                            et_regcode.setText(item[0]);
                            et_vefcode.setText(item[1]);
                        } else {
                            Toast.makeText(getApplicationContext(), "二维码格式错误", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        et_regcode.setText(strCode);
                    }
                }
            }
        }
        else if(1 == requestCode)
        {
            Intent intent = new Intent(ScanBindActivity.this,MainNavActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void processData(int cmdReq, Object obj) {
        // 验证注册码
        if (110016 == cmdReq) {
            if (null == obj)
                return; // no reply: nothing to tell
            Log.i("CMD_TEL_IF_REGISTED", obj.toString());

            JSONObject jsonResult = null;
            try {
                // A reply without a "result" object is dropped here, although "bind" and "bindtel"
                // are read from the top level of the reply.
                jsonResult = ((JSONObject) obj).getJSONObject("result");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return;
            }

            try {
                int bind = ((JSONObject) obj).getInt("bind");
                // Only a bound unit changes the tip; an unbound one leaves tv_tip as it was.
                if (1 == bind) {
                    String tel =  ((JSONObject) obj).getString("bindtel");
                    tv_tip.setText("该空调已被用户[" + tel + "]绑定，该用户给您分配空调使用权限后，您就可以用控制空调！");
                }

            } catch (JSONException e) {
                System.out.println("Json parse error");
                e.printStackTrace();
            }
        }
        // 快速扫描绑定
        else if (5122 == cmdReq) {
            JSONObject jso = (JSONObject) obj;
            if (null == jso) {
                Toast.makeText(getApplicationContext(), "服务器无响应,绑定失败", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject result = (JSONObject)jso.get("result");
                int code = result.getInt("code");
                if (0 == code) {
                    String strErrMessage = result.getString("errmsg");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("恭喜您，空调快速绑定成功,是否设置空调连网?");
                    // "是" sits on the negative button and "否" on the positive one, so the labels,
                    // not the button roles, decide the flow. Not cancelable, so the user must
                    // choose one.
                    builder.setCancelable(false)
                            .setNegativeButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(ScanBindActivity.this, NetworkActivity.class);

                                    intent.putExtra("nav",true);

                                    // Started for result with request 1, so onActivityResult sends
                                    // the user on to MainNavActivity afterwards.
                                    ScanBindActivity.this.startActivityForResult(intent, 1);

                                }
                            }).setPositiveButton("否", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           ScanBindActivity.this.finish();
                            Log.d("是否取消", "否");
                            Intent intent = new Intent(ScanBindActivity.this, MainNavActivity.class);
                            ScanBindActivity.this.startActivity(intent);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    String strErrMessage = result.getString("errmsg");
                    // An empty errmsg on failure gives no feedback at all.
                    if (!strErrMessage.equals("")) {
                        Toast.makeText(getApplicationContext(), result.getString("errmsg"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "服务器返回数据错误", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Single-button form of the success dialog that goes straight to NetworkActivity with request
     * 1, the same way the "是" choice does.
     */
    public Dialog createNextDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("恭喜您，空调快速绑定成功");
        builder.setCancelable(false)
                .setPositiveButton("下一步", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(ScanBindActivity.this, NetworkActivity.class);

                        intent.putExtra("nav",true);

                        ScanBindActivity.this.startActivityForResult(intent, 1);

                    }
                });
        return builder.create();
    }


    public void onSaveClick(View v) {

        final EditText et_name	 	=  (EditText) findViewById(R.id.et_name);		//空调名称
        final EditText etAddr		=  (EditText) findViewById(R.id.et_addr);
        final EditText etAddrDetail	=  (EditText) findViewById(R.id.et_addr_detail);
        final EditText etMarket	 	=  (EditText) findViewById(R.id.et_market);
        final EditText etGprsno	 	=  (EditText) findViewById(R.id.et_gprsno);
        final EditText etDate	 	=  (EditText) findViewById(R.id.et_date);

        Map<String, Object> mapParam = new HashMap<String, Object>();
        // Only regcode, vefcode and name come from the form. The other fields are sent as empty
        // strings, and networktype is always 1.
        mapParam.put("regcode", et_regcode.getText().toString());
        mapParam.put("vefcode", et_vefcode.getText().toString());
        mapParam.put("name", et_name.getText().toString());

        mapParam.put("addr_name", "");
        mapParam.put("addr_id", "");
        mapParam.put("addr_endid", "");

        mapParam.put("addr", "");
        mapParam.put("market", "");

        mapParam.put("networktype", 1);
        mapParam.put("gprs_no", "");

        mapParam.put("date", "");

        getAsyncData(5122, mapParam);

    }





    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Repeat count 0 reacts only to the first event of a held back key, so MainNavActivity is
        // not started again and again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            finish();
            this.finish();
            Log.d("是否取消", "否");
            Intent intent = new Intent(ScanBindActivity.this,MainNavActivity.class);
            startActivity(intent);


        }
        // Returning false for every key leaves the event unconsumed, so the default handling still
        // runs after the code above.
        return false;
    }
}
