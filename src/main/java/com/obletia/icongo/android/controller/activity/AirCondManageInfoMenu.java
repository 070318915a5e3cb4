/*
 * Builds a bottom popup menu of actions for one air conditioner: edit, unbind, lock, unlock, and
 * two lock-status buttons. The constructor inflates the menu layout and hides the four
 * lock-related buttons unless the type is 1. It routes every action button except cancel to the
 * single listener the caller supplies. It dismisses the popup on the cancel button, on the back
 * key, or on a tap released above the menu panel. All wiring happens once in the constructor, so
 * the popup is ready to show as soon as it is built.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class AirCondManageInfoMenu extends PopupWindow {

	private View mMenuView;
	/**
	 * Copied from the constructor argument; only the value 1 keeps the lock and unlock buttons
	 * visible.
	 */
	int type = 0;

	private Button btn_edit;
	private Button btn_unbound;
	private Button btn_lock;
	private Button btn_unlock;
	private Button btn_status_lock;
	private Button btn_status_unlock;
	private Button btn_cancel ;
	LinearLayout pop_layout;
	

	public AirCondManageInfoMenu(int ntype,Activity context, View.OnClickListener itemsOnClick) {

		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		type = ntype;
		mMenuView = inflater.inflate(R.layout.aircondmanage_info_menu, null);
		//按返回键时关闭弹出框
		pop_layout = (LinearLayout) mMenuView.findViewById(R.id.pop_layout);
		// Dismisses only on the key-down of the back key. It returns false even then, so the key
		// event is never consumed here.
		pop_layout.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction()==KeyEvent.ACTION_DOWN){
					 if (keyCode == KeyEvent.KEYCODE_BACK) {  
			            	dismiss();
			            }
				}
				return false;
			}
		});
		btn_edit = (Button) mMenuView.findViewById(R.id.btn_edit);
		btn_unbound = (Button) mMenuView.findViewById(R.id.btn_unbound);
		btn_lock = (Button) mMenuView.findViewById(R.id.btn_lock);
		btn_unlock = (Button) mMenuView.findViewById(R.id.btn_unlock);
		
		btn_status_lock = (Button) mMenuView.findViewById(R.id.btn_status_lock);
		btn_status_unlock = (Button) mMenuView.findViewById(R.id.btn_status_unlock);
		
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		
		// The four hidden buttons still get the caller's listener below, but while GONE they
		// cannot be tapped.
		if(type!=1){
			btn_lock.setVisibility(View.GONE);
			btn_unlock.setVisibility(View.GONE);
			btn_status_lock.setVisibility(View.GONE);
			btn_status_unlock.setVisibility(View.GONE);
			
		}
		
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});
		// 设置按钮监听
		btn_edit.setOnClickListener(itemsOnClick);
		// All six action buttons share one listener, so the caller must tell them apart by view
		// id. Cancel is excluded and only dismisses.
		btn_unbound.setOnClickListener(itemsOnClick);
		btn_lock.setOnClickListener(itemsOnClick);
		btn_unlock.setOnClickListener(itemsOnClick);
		
		btn_status_lock.setOnClickListener(itemsOnClick);
		btn_status_unlock.setOnClickListener(itemsOnClick);

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(null);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// The panel's top edge, measured inside the root view, marks the boundary. An
				// ACTION_UP whose y is above it (y < top) counts as a tap outside the menu.
				// Returning true consumes every touch that reaches the root view, including ones
				// inside the panel area.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		

		});
		
	}

}
