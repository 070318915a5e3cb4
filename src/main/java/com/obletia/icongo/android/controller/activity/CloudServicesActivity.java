/*
 * Shows a grid of six cloud-service shortcuts and opens the matching screen when one is tapped.
 * onCreate turns each items row into a map holding an icon resource and its label text, and
 * SimpleAdapter binds those keys to the ImageView and TextView of gridview_item. The click
 * listener reads the string-resource ID from the same items row, since list positions follow the
 * array order, and switches on it to pick the target activity.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudServicesActivity extends Activity 
{
	private GridView _gridView1;
		/**
		 * Each row pairs a drawable ID with a string ID. The string ID is also the key the click
		 * handler switches on, so reordering rows moves positions but keeps destinations.
		 */
		private Integer[][] items={
				{R.drawable.mywords, R.string.name_services_my_leave_word},
				{R.drawable.publicwords, R.string.name_services_pub_leave_word},
				{R.drawable.maintainceapply, R.string.name_services_apply_maintainance},
				{R.drawable.repairsapply, R.string.name_services_apply_repairs},
				{R.drawable.moveapply, R.string.name_services_move_aircon},
				{R.drawable.complain, R.string.name_services_complain},
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_services);
		
		// tv_title_name must exist in activity_cloud_services, because the cast result is used
		// without a null check.
		TextView tvtitle = (TextView)findViewById(R.id.tv_title_name);
		tvtitle.setText(R.string.title_activity_cloud_services);
		
		_gridView1 = (GridView)findViewById(R.id.gridView1);
        
        List<HashMap<String, Object>> lst = new ArrayList<HashMap<String, Object>>();
        for(int i=0;i<items.length;i++){
            HashMap<String, Object> map=new HashMap<String, Object>();
            map.put("itemImage", items[i][0]);//添加图像资源的ID
            map.put("itemText",getText(items[i][1]));//按文字资源做ItemText
            lst.add(map);
        }
                
        // The from keys and to IDs match by index: "itemImage" fills imageView_ItemImage and
        // "itemText" fills textView_ItemText.
        SimpleAdapter adpter=new SimpleAdapter(this,
                lst,//数据来源
                R.layout.gridview_item,
                  
                //动态数组与ImageItem对应的子项        
                new String[] {"itemImage","itemText"},
                  
                //ImageItem的XML文件里面的一个ImageView和一个TextView的ID
                new int[] {R.id.imageView_ItemImage,R.id.textView_ItemText});
        _gridView1.setAdapter(adpter);
        
        _gridView1.setOnItemClickListener(onclickcistener);
	}
	
	//网格项点击事件
	private  AdapterView.OnItemClickListener onclickcistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        	Object item = _gridView1.getAdapter().getItem(position);
        	String itemText = (String)(((HashMap)item ).get("itemText"));

        	// Example: tapping position 3 reads items[3][1], name_services_apply_repairs, and
        	// starts ApplyforRepairsActivity.
        	int itemID = items[position][1];
        	switch(itemID){
        	case R.string.name_services_my_leave_word:{//我的留言
				Intent intent = new Intent(CloudServicesActivity.this, MyLeaveWordsActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	case R.string.name_services_pub_leave_word:{//大家留言
				Intent intent = new Intent(CloudServicesActivity.this, PubLeaveWordsActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	case R.string.name_services_apply_maintainance:{//我的维保
				Intent intent = new Intent(CloudServicesActivity.this, ApplyforMaintainanceActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	case R.string.name_services_apply_repairs:{//我的报修
				Intent intent = new Intent(CloudServicesActivity.this, ApplyforRepairsActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	case R.string.name_services_move_aircon:{//搬迁申请
				Intent intent = new Intent(CloudServicesActivity.this, ApplyforRelocationAirconActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	case R.string.name_services_complain:{//我要投诉   ComplainActivity
				Intent intent = new Intent(CloudServicesActivity.this, ComplainActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	case R.string.name_services_manual:{//电子说明书
				Intent intent = new Intent(CloudServicesActivity.this, MenualActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	case R.string.name_services_copyright:{//版权申明
				Intent intent = new Intent(CloudServicesActivity.this, CopyrightActivity.class);
				CloudServicesActivity.this.startActivity(intent);
        	}
        	break;
        	
        	// A string ID with no case opens nothing.
        	default:
        		break;
        	}
        }
    };

	/**
	 * Closes the screen from the top-bar return control.
	 */
	public void onTopBarReturnClick(View view){
		finish();
	}
}
