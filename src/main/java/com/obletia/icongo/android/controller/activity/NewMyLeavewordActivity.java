/*
 * Collects a new message's title and body, checks them, and sends them as command 21001. On a
 * reply with code 0 it leaves ACT "submit" in Session and closes, which makes the list screen
 * reload. Cancelling leaves ACT "cancel" so the list keeps its rows.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.util.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMyLeavewordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_myleaveword);

		// 设置标题:
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText(R.string.new_leaveword);
	}

	@Override
	public void processData(int cmdReq, Object obj) {
		// Any non-zero code, or a reply without "code", keeps the screen open with the entered
		// text.
		JSONObject object = (JSONObject) obj;
		try {
			if (object.getInt("code") == 0) {
				Session.getSession().put("ACT", "submit");
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	public void onSubmitClick(View v)
	{
		// 1. 提交新增留言信息
		
		EditText etlwTitle = (EditText)findViewById(R.id.et_leaveword_title);
		EditText etlwText  = (EditText)findViewById(R.id.et_leaveword_text);
		String strTitle = etlwTitle.getText().toString();
		String strContent = etlwText.getText().toString();
		// Checks run in order and stop at the first failure. For example, a title plus 300
		// characters of content shows the message with length 300, and nothing is sent.
		if (strTitle.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入留言标题", Toast.LENGTH_LONG).show();
			return;
		}
		if (strContent.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入留言内容", Toast.LENGTH_LONG).show();
			return;
		}
		if (strContent.length() > 255) {
			Toast.makeText(getApplicationContext(), "内容长度[" + strContent.length() + "],过长，最多255字符", Toast.LENGTH_LONG).show();
			return;
		}
		
		// 2. 请求后台提交留言信息
		
		JSONObject jsonObject = new JSONObject();
		JSONObject jso_lw = new JSONObject();
		try {
			jsonObject.put("cmd", 21001);
			jso_lw.put("title", strTitle);
			jso_lw.put("details", strContent);
			jsonObject.put("leaveword", jso_lw);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 调用系统后台接口
		getAsyncData(21001,  jsonObject);
	}
	
	/*
	 * 取消本次新增留言请求，回到留言列表界面
	 */
	public void onCancelClick(View v) {
		Session.getSession().put("ACT", "cancel");
		NewMyLeavewordActivity.this.finish();
	}
}
