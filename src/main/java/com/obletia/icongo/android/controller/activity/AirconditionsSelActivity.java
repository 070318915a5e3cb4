/*
 * Lets the user choose one air conditioner from a list. On each resume it first shows the cached
 * list from APP, then requests a fresh one (request 3). processData swaps in the response and
 * refreshes the adapter. Tapping a row stores its position as the app's current selection and
 * finishes with result code 65537. The returned Intent carries no extras, so callers read the
 * choice from APP.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletia.icongo.android.model.bll.CloudAircon;

import java.util.ArrayList;
import java.util.List;

public class AirconditionsSelActivity extends BaseActivity{

	/**
	 * Shared by the activity and the adapter. It may be null, which getCount treats as an empty
	 * list.
	 */
	private List<CloudAircon>mlistData=new ArrayList<CloudAircon>();
	private ListView mListView;
	ListViewAdapter mAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{    
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.aircon_list);
	  ((TextView)this.findViewById(R.id.tv_title_name)).setText("空调列表");
	  
	  mListView=(ListView)findViewById(R.id.listview_A);
	  mAdapter=new ListViewAdapter(this);
	  mListView.setAdapter(mAdapter);
	  mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the row position is recorded; the selected aircon itself is not put in the
			// result Intent.
			APP.setCurrentSelectedAircon(position);
			
			//返回所选空调
			
			Intent data =new Intent(); 
            setResult(65537, data); 
            finish(); 
		}
	});

	}
	 
	@Override
	public void processData(int cmdReq, Object obj) {
		if (3 == cmdReq)
		{
			mlistData=null;
			// Replaces the list wholesale with the response. A null response leaves mlistData
			// null, which shows as an empty list.
			mlistData=(ArrayList<CloudAircon>) obj;
			mAdapter.notifyDataSetChanged();	
		}
	}


	
	@Override  
	protected void onResume() 
	{	
		super.onResume();
		//先显示缓存的空调列表，再从网络刷新
		mlistData=APP.getAircons();
		getAsyncData(3, null);
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mlistData=null;
		mAdapter=null;
		mAdapter=null;
	}
	
	public void onTopBarReturnClick(View v){
		this.finish();
	}
	
	
	private final class ListViewHolder{
	public ImageView imageViewIcon=null;
	public TextView tvName=null;
	public TextView tvLocation=null;
	public TextView tvModel=null;
	public TextView tvRegcode=null;
	public ImageView imgSplit=null;	
	public ImageView imgStatus=null;	
	}
	private class ListViewAdapter extends BaseAdapter
	{
		 private LayoutInflater mInflater = null;
		
		public ListViewAdapter(Context ctx)
		{
			 mInflater = LayoutInflater.from(ctx);	 
		}
		@Override
		public int getCount() {
			return (mlistData==null)?0:mlistData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) 
		{
			ListViewHolder viewHolder=null;
			// Standard holder pattern: row views are looked up once per inflated row and reused
			// through the view tag on recycled rows.
			if (convertView==null) 
			{
				convertView=mInflater.inflate(R.layout.aircon_select_item_listview, null);
				viewHolder=new ListViewHolder();
				viewHolder.imageViewIcon=(ImageView)convertView.findViewById(R.id.imgv_icon);
				viewHolder.tvName=(TextView)convertView.findViewById(R.id.tv_name);
				viewHolder.tvLocation=(TextView)convertView.findViewById(R.id.tv_addr);
				viewHolder.tvModel=(TextView)convertView.findViewById(R.id.tv_model);
				viewHolder.tvRegcode=(TextView)convertView.findViewById(R.id.tv_regcode);
				viewHolder.imgStatus=(ImageView)convertView.findViewById(R.id.imgv_status);
				convertView.setTag(viewHolder);
			}
			else
				viewHolder=(ListViewHolder)convertView.getTag();
			 CloudAircon aircon=mlistData.get(position);
			 
			 // Status 0 is off, 1 is on and 2 is disconnected. A lock flag replaces the on/off
			 // icon with the locked icon. When off, only getLock counts; when on, either getLock
			 // or getTmLock counts. Disconnected ignores both flags. Any other status leaves the
			 // image a recycled row already had.
			 switch (aircon.getStatus()) {
			case 0://关闭
				viewHolder.imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.machine_off_normal));
				if(aircon.getLock()==1){
					viewHolder.imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.locked));
				}
				break;
			case 1://开
				viewHolder.imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.machine_on_normal));
				if(aircon.getLock()==1||aircon.getTmLock()==1){
					viewHolder.imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.locked));
				}
				break;
			case 2://断开
				viewHolder.imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.disconnected));
				break;
			default:
				break;
			}
			
			viewHolder.imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.aircond));
			viewHolder.tvName.setText(aircon.getAirconName());
			viewHolder.tvLocation.setText(aircon.getAirconLoacation());
			viewHolder.tvModel.setText(aircon.getAirconModelNO());
			viewHolder.tvRegcode.setText(aircon.getRegCode());
			return convertView;
		}
	}
	
	
	
}
