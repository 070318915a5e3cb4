/*
 * Shows a list of relocation requests fetched with command 25000 and lets the user delete, modify
 * or add one. onCreate wires the list and three split buttons, then requests the full list;
 * onResume requests it again, filtered by Session values when Session holds a "query" option.
 * processData turns each reply row into a map in mData, which MyAdapter draws, and resets
 * selected_position, the one row that delete and modify act on. A delete sends command 25003 and,
 * on a zero result code, requests the list again.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyforRelocationAirconActivity extends BaseActivity {

  /**
   * One map per list row, in list order, so a ListView position indexes straight into it. Keys are
   * "id", "checked", "aircon_modelnum", "reg_num", "slocation", "dlocation", "subscribe_time",
   * "applyfor_time" and "complete_state". processData rebuilds it, MyAdapter reads it and
   * OnBtnClickListener looks up the selected row's "id".
   */
  private List<Map<String, Object>>       mData            = new ArrayList<Map<String, Object>>();
  private ListView                        listview;
  private MyAdapter                       adapter;
  /**
   * The same listener instances are shared by every view they are set on, so each branches on the
   * clicked view's id.
   */
  private OnItemClickListener             FOnItemClickListener = new OnItemClickListener();
  private OnBtnClickListener              FOnBtnClickListener  = new OnBtnClickListener();
  /**
   * -1 means nothing is selected.
   */
  private int                             selected_position    = -1;

  /**
   * Handles the reply for a command number sent through getAsyncData: 25000 carries the list rows,
   * 25003 carries the result of a delete.
   */
  @Override
  public void processData(int cmdReq, Object obj) {

    if (25000 == cmdReq) {
      if (obj != null) {
        JSONArray jsolist = null;
        try {
          int errcode;
          String errmsg;
          JSONObject response = (JSONObject) obj;
          // Every reply carries a "result" object whose "code" is zero on success; otherwise its
          // "errmsg" is toasted and the current list is left as it was.
          JSONObject result_data = (JSONObject) response.get("result");
          errcode = result_data.getInt("code");
          if (errcode != 0) {
            errmsg = result_data.getString("errmsg");
            Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
            return;
          }

          jsolist = (JSONArray) response.get("content");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (jsolist != null) {
          int size = jsolist.length();
          // Clearing before the loop means a row that fails to parse is simply missing from the
          // new list rather than left over from the old one.
          mData.clear();
          // the list is rebuilt, so an earlier selection no longer applies
          selected_position = -1;
          Log.i("relocation", jsolist.toString());
          for (int i = 0; i < size; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            try {
              JSONObject jsobj;
              String value;
              // Each row has its own try, so a row with a missing key throws and is dropped before
              // mData.add while later rows are still added.
              jsobj = (JSONObject) jsolist.get(i);
              map.put("id", jsobj.getString("id"));
              map.put("checked", false);
              // isNull is true both for a missing key and for JSON null, so either gives an empty
              // string.
              value = jsobj.isNull("conditionInfoName") ? "" : jsobj.getString("conditionInfoName");
              map.put("aircon_modelnum", value);
              value = jsobj.isNull("regnum") ? "" : jsobj.getString("regnum");
              map.put("reg_num", value);
              String part;
              // get throws for a missing key, dropping the row, while JSON null compares equal to
              // null and gives an empty string.
              part = jsobj.get("s_addr_name").equals(null) ? "" : jsobj.getString("s_addr_name");
              // Every "/" is removed from the address name before the detailed address is
              // appended, so "A/B" with "12" becomes "AB12".
              Pattern pat = Pattern.compile("/");
              Matcher mat = pat.matcher(part);
              part = mat.replaceAll("");
              part += jsobj.get("s_address").equals(null) ? "" : jsobj.getString("s_address");
              map.put("slocation", part);

              // The destination address is built the same way as the source address above.
              part = jsobj.get("d_addr_name").equals(null) ? "" : jsobj.getString("d_addr_name");
              pat = Pattern.compile("/");
              mat = pat.matcher(part);
              part = mat.replaceAll("");
              part += jsobj.get("d_address").equals(null) ? "" : jsobj.getString("d_address");
              map.put("dlocation", part);

              value = jsobj.isNull("subs_time") ? "" : jsobj.getString("subs_time");
              map.put("subscribe_time", value);
              value = jsobj.isNull("new_time") ? "" : jsobj.getString("new_time");
              map.put("applyfor_time", value);
              // The status is kept as a string; getView compares it with "0" to choose the row's
              // label.
              value = jsobj.isNull("status") ? "" : jsobj.getString("status");
              map.put("complete_state", value);
              Log.i("移机申请", jsobj.toString());
              Log.i("移机申请", "status:" + jsobj.optString("status"));
              mData.add(map);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

          // The adapter exists from onCreate onward, so this redraws the rows from the rebuilt
          // mData.
          adapter.notifyDataSetChanged();
        }
      }
    } else if (25003 == cmdReq) {
      int errcode = 0;
      JSONObject response = (JSONObject) obj;
      try {
        JSONObject result_data = (JSONObject) response.get("result");
        errcode = result_data.getInt("code");
        if (errcode == 0) {
          getDatas(null);
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Sends command 25000 with conObj as the filter; processData receives the reply.
   */
  private void getDatas(JSONObject conObj) {
    JSONObject oreq = new JSONObject();
    try {
      oreq.put("cmd", 25000);
      // With a null conObj, JSONObject.put removes the key, so the request is just {"cmd":25000}
      // and asks for every row.
      oreq.put("parameter", conObj);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    getAsyncData(25000, oreq);

    Log.i("query record", oreq.toString());

  }

  /**
   * Gives visual feedback for the three split buttons, each made of a left image, a middle text
   * and a right image.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener() {

                                               @Override
                                               public boolean onTouch(View v, MotionEvent event) {
                                                 // Masking drops the pointer index, so a secondary
                                                 // pointer lifting still matches ACTION_POINTER_UP.
                                                 switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                                 case MotionEvent.ACTION_DOWN:
                                                   // Touching any one of a button's three parts
                                                   // switches all three parts to their pressed images.
                                                   if (v.getId() == R.id.btn_relocate_del_r || v.getId() == R.id.tv_relocate_del_m
                                                       || v.getId() == R.id.btn_relocate_del_l) {
                                                     ((ImageButton) findViewById(R.id.btn_relocate_del_l)).setImageResource(R.drawable.c_menu_l_del_on);
                                                     ((TextView) findViewById(R.id.tv_relocate_del_m)).setBackgroundResource(R.drawable.c_menu_on_m);
                                                     ((ImageButton) findViewById(R.id.btn_relocate_del_r)).setImageResource(R.drawable.c_menu_on_r);
                                                   } else if (v.getId() == R.id.btn_relocate_modify_l || v.getId() == R.id.tv_relocate_modify_m
                                                       || v.getId() == R.id.btn_relocate_modify_r) {
                                                     ((ImageButton) findViewById(R.id.btn_relocate_modify_l)).setImageResource(R.drawable.c_menu_l_on_modify);
                                                     ((TextView) findViewById(R.id.tv_relocate_modify_m)).setBackgroundResource(R.drawable.c_menu_on_m);
                                                     ((ImageButton) findViewById(R.id.btn_relocate_modify_r)).setImageResource(R.drawable.c_menu_on_r);
                                                   } else if (v.getId() == R.id.btn_relocate_add_l || v.getId() == R.id.tv_relocate_add_m
                                                       || v.getId() == R.id.btn_relocate_add_r) {
                                                     ((ImageButton) findViewById(R.id.btn_relocate_add_l)).setImageResource(R.drawable.c_menu_l_add_on);
                                                     ((TextView) findViewById(R.id.tv_relocate_add_m)).setBackgroundResource(R.drawable.c_menu_on_m);
                                                     ((ImageButton) findViewById(R.id.btn_relocate_add_r)).setImageResource(R.drawable.c_menu_on_r);
                                                   }
                                                   break;
                                                 // Lifting restores the normal images for whichever
                                                 // button group was touched.
                                                 case MotionEvent.ACTION_UP:
                                                 case MotionEvent.ACTION_POINTER_UP:
                                                   if (v.getId() == R.id.btn_relocate_del_r || v.getId() == R.id.tv_relocate_del_m
                                                       || v.getId() == R.id.btn_relocate_del_l) {
                                                     ((ImageButton) findViewById(R.id.btn_relocate_del_l)).setImageResource(R.drawable.c_menu_l_del);
                                                     ((TextView) findViewById(R.id.tv_relocate_del_m)).setBackgroundResource(R.drawable.c_menu_m);
                                                     ((ImageButton) findViewById(R.id.btn_relocate_del_r)).setImageResource(R.drawable.c_menu_r);
                                                   } else if (v.getId() == R.id.btn_relocate_modify_l || v.getId() == R.id.tv_relocate_modify_m
                                                       || v.getId() == R.id.btn_relocate_modify_r) {
                                                     ((ImageButton) findViewById(R.id.btn_relocate_modify_l)).setImageResource(R.drawable.c_menu_l_modify);
                                                     ((TextView) findViewById(R.id.tv_relocate_modify_m)).setBackgroundResource(R.drawable.c_menu_m);
                                                     ((ImageButton) findViewById(R.id.btn_relocate_modify_r)).setImageResource(R.drawable.c_menu_r);
                                                   } else if (v.getId() == R.id.btn_relocate_add_l || v.getId() == R.id.tv_relocate_add_m
                                                       || v.getId() == R.id.btn_relocate_add_r) {
                                                     ((ImageButton) findViewById(R.id.btn_relocate_add_l)).setImageResource(R.drawable.c_menu_l_add);
                                                     ((TextView) findViewById(R.id.tv_relocate_add_m)).setBackgroundResource(R.drawable.c_menu_m);
                                                     ((ImageButton) findViewById(R.id.btn_relocate_add_r)).setImageResource(R.drawable.c_menu_r);
                                                   }
                                                 }
                                                 // Returning false leaves the event unconsumed, so
                                                 // the click listener on the same view still fires.
                                                 return false;
                                               }
                                             };

  /**
   * Opens the query screen; the filter is picked up later by onResume from Session.
   */
  private View.OnClickListener            searchListener   = new View.OnClickListener() {

                                                             @Override
                                                             public void onClick(final View v) {

                                                               Intent intent = new Intent(ApplyforRelocationAirconActivity.this, QueryRelocationApplyforActivity.class);
                                                               startActivity(intent);
                                                             }
                                                           };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_relocationaircon_applyfor);

    // The adapter must exist before getDatas, since processData calls adapter.notifyDataSetChanged
    // when the reply arrives.
    adapter = new MyAdapter(this);

    listview = (ListView) findViewById(R.id.lv_applyfor_relocationaircon_list);
    listview.setAdapter(adapter);
    listview.setOnItemClickListener(FOnItemClickListener);
    listview.setItemsCanFocus(false);
    // The action buttons do not read the list's own checked state. They act only on the single
    // position in selected_position.
    listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    TextView title = (TextView) findViewById(R.id.tv_title_name);
    title.setText(R.string.name_services_move_aircon);
    findViewById(R.id.btn_relocate_search).setOnClickListener(searchListener);

    // All nine parts of the delete, modify and add buttons get the shared touch listener for
    // images and the shared click listener for actions, so a tap anywhere on a button triggers its
    // action.
    ImageButton btn_relocate_del_r = (ImageButton) findViewById(R.id.btn_relocate_del_r);
    btn_relocate_del_r.setOnTouchListener(touchListener);

    btn_relocate_del_r.setOnClickListener(FOnBtnClickListener);

    ImageButton btn_relocate_del_l = (ImageButton) findViewById(R.id.btn_relocate_del_l);
    btn_relocate_del_l.setOnTouchListener(touchListener);
    btn_relocate_del_l.setOnClickListener(FOnBtnClickListener);

    TextView tv_relocate_del_m = (TextView) findViewById(R.id.tv_relocate_del_m);
    tv_relocate_del_m.setOnTouchListener(touchListener);
    tv_relocate_del_m.setOnClickListener(FOnBtnClickListener);

    ImageButton btn_relocate_modify_r = (ImageButton) findViewById(R.id.btn_relocate_modify_r);
    btn_relocate_modify_r.setOnTouchListener(touchListener);
    btn_relocate_modify_r.setOnClickListener(FOnBtnClickListener);

    ImageButton btn_relocate_modify_l = (ImageButton) findViewById(R.id.btn_relocate_modify_l);
    btn_relocate_modify_l.setOnTouchListener(touchListener);
    btn_relocate_modify_l.setOnClickListener(FOnBtnClickListener);

    TextView tv_relocate_modify_m = (TextView) findViewById(R.id.tv_relocate_modify_m);
    tv_relocate_modify_m.setOnTouchListener(touchListener);
    tv_relocate_modify_m.setOnClickListener(FOnBtnClickListener);

    ImageButton btn_relocate_add_r = (ImageButton) findViewById(R.id.btn_relocate_add_r);
    btn_relocate_add_r.setOnTouchListener(touchListener);
    btn_relocate_add_r.setOnClickListener(FOnBtnClickListener);

    ImageButton btn_relocate_add_l = (ImageButton) findViewById(R.id.btn_relocate_add_l);
    btn_relocate_add_l.setOnTouchListener(touchListener);
    btn_relocate_add_l.setOnClickListener(FOnBtnClickListener);

    TextView tv_relocate_add_m = (TextView) findViewById(R.id.tv_relocate_add_m);
    tv_relocate_add_m.setOnTouchListener(touchListener);
    tv_relocate_add_m.setOnClickListener(FOnBtnClickListener);

    // Requests the unfiltered list once the adapter and listeners are ready.
    getDatas(null);
  }

  /**
   * Runs on every return to this screen and reloads the list only when Session holds a "qma_opt"
   * option, either "query" or "refresh", compared ignoring case.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (Session.getSession().get("qma_opt") != null
        && Session.getSession().get("qma_opt").toString().equalsIgnoreCase("query")) {
      // Builds the filter from the "qma_regnum", "qma_location" and "status" Session values and
      // sends it as the request's parameter.
      JSONObject paramobj = new JSONObject();
      String regnum = Session.getSession().get("qma_regnum").toString();
      String location = Session.getSession().get("qma_location").toString();
      String status = Session.getSession().get("status").toString();
      try {
        paramobj.put("regnum", regnum);
        paramobj.put("status", status);
        paramobj.put("location", location);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      getDatas(paramobj);
      // Removing the option makes it one-shot, so a later resume without a new option keeps the
      // list as it is.
      Session.getSession().remove("qma_opt");
    } else if (Session.getSession().get("qma_opt") != null
               && Session.getSession().get("qma_opt").toString().equalsIgnoreCase("refresh")) {

      getDatas(null);
      Session.getSession().remove("qma_opt");

    }
  }

  /**
   * Caches a row's seven text views so a recycled row skips the findViewById lookups.
   */
  public final class ViewHolder {
    public TextView tv_aircon_modelnum;
    public TextView tv_reg_num;
    public TextView tv_slocation;
    public TextView tv_dlocation;
    public TextView tv_subscribe_time;
    public TextView tv_applyfor_time;
    public TextView tv_complete_state;
  }

  /**
   * Draws each row of mData; row count follows mData, so it must be notified after every rebuild.
   */
  public class MyAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public MyAdapter(Context context) {
      this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return mData.size();
    }

    @Override
    public Object getItem(int position) {
      // Returns null and 0 for every position; the listeners read rows from mData by position
      // instead.
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder = null;
      // A null convertView means a new row must be inflated and its holder attached as the tag;
      // otherwise the tag is reused.
      if (convertView == null) {

        holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.item_relocation_aircon, null);
        holder.tv_aircon_modelnum = (TextView) convertView.findViewById(R.id.aircon_modelnum);
        holder.tv_reg_num = (TextView) convertView.findViewById(R.id.reg_num);
        holder.tv_slocation = (TextView) convertView.findViewById(R.id.tv_slocation);
        holder.tv_dlocation = (TextView) convertView.findViewById(R.id.tv_dlocation);
        holder.tv_subscribe_time = (TextView) convertView.findViewById(R.id.subscribe_time);
        holder.tv_applyfor_time = (TextView) convertView.findViewById(R.id.applyfor_time);
        holder.tv_complete_state = (TextView) convertView.findViewById(R.id.tv_complete_state);

        convertView.setTag(holder);

      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      String aircontype;
      Boolean checked = (Boolean) mData.get(position).get("checked");
      aircontype = (String) mData.get(position).get("aircon_modelnum");
      holder.tv_aircon_modelnum.setText(aircontype);
      String regnum = (String) mData.get(position).get("reg_num");
      holder.tv_reg_num.setText(regnum);
      String slocation = (String) mData.get(position).get("slocation");
      holder.tv_slocation.setText(slocation);
      holder.tv_dlocation.setText((String) mData.get(position).get("dlocation"));

      // The subscribe and apply times are shown after a label from string resources; an empty
      // stored time shows only the label.
      String subtime = getResources().getString(R.string.name_subscribe_time)
                       + (String) mData.get(position).get("subscribe_time");
      holder.tv_subscribe_time.setText(subtime);

      String applytime = getResources().getString(R.string.name_applyfor_time)
                         + (String) mData.get(position).get("applyfor_time");
      holder.tv_applyfor_time.setText(applytime);

      String sState;
      // Only an exact "0" status gives the first label; any other value, including the empty
      // string stored for a null status, gives the second.
      if (mData.get(position).get("complete_state").equals("0")) {
        sState = "登记失败";
      } else {
        sState = "已登记";
      }

      holder.tv_complete_state.setText(sState);
      return convertView;
    }
  }

  /**
   * Records the tapped position as the single target for delete and modify; the list's own
   * multi-choice state is not consulted.
   */
  class OnItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      view.setPressed(true);
      selected_position = position;
    }
  }

  class OnBtnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Does nothing while no row is selected, that is while selected_position is -1.
      if (v.getId() == R.id.btn_relocate_del_r || v.getId() == R.id.tv_relocate_del_m
          || v.getId() == R.id.btn_relocate_del_l) {
        if (selected_position >= 0) {
          String recid = mData.get(selected_position).get("id").toString();
          JSONArray jsarray = new JSONArray();
          try {
            // The delete request wraps the single id in an array, e.g.
            // {"cmd":25003,"parameter":[{"id":"17"}]}; processData handles the reply.
            jsarray.put(new JSONObject().put("id", recid));
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
          JSONObject reqobj = new JSONObject();
          try {
            reqobj.put("cmd", 25003);
            reqobj.put("parameter", jsarray);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          getAsyncData(25003, reqobj);

        }
      } else if (v.getId() == R.id.btn_relocate_modify_l || v.getId() == R.id.tv_relocate_modify_m
                 || v.getId() == R.id.btn_relocate_modify_r) {
        // Opens the edit screen in "modify" mode with the selected row's id under "recid".
        if (selected_position >= 0) {
          String recid = mData.get(selected_position).get("id").toString();
          Intent intent = new Intent(ApplyforRelocationAirconActivity.this, AddRelocationActivity.class);
          intent.putExtra("opttype", "modify");
          intent.putExtra("recid", recid);
          startActivity(intent);
        }
      } else if (v.getId() == R.id.btn_relocate_add_l || v.getId() == R.id.tv_relocate_add_m
                 || v.getId() == R.id.btn_relocate_add_r) {
        // Opens the edit screen in "add" mode; no row needs to be selected.
        Intent intent = new Intent(ApplyforRelocationAirconActivity.this, AddRelocationActivity.class);
        intent.putExtra("opttype", "add");
        startActivity(intent);
      }
    }
  }
}
