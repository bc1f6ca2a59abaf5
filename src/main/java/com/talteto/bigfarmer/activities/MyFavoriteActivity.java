/*
 * Lists the user's saved articles, opens one in WebViewActivity on tap, and cancels a saving when
 * MyListView reports a delete on a row. putDataToService posts the token to the collection API,
 * and paserJsonToString rebuilds the shared list on the UI thread for MyFavoriteAdapter to render.
 * deleteCollection removes a row locally only after the server confirms it, and otherwise reloads
 * the whole list. When a response reports code 40004, UpdateToken is called with the same tag
 * given to tokenReceiver, which re-runs putDataToService. The receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.viewcomponent.MyListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavoriteActivity extends BaseActivity {
    private ImageButton ivTopBack;
    private TextView tvTitle;
    MyListView listview;
    MyFavoriteAdapter myFavoriteAdapter;
    /**
     * Same list object the adapter holds, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    List<MyCollection> list = new ArrayList<MyCollection>();
    Context context;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("MyFavoriteAcitivty", () -> putDataToService());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorite);
        context =this;
        initTopbar();
        listview =(MyListView)findViewById(R.id.lv_myfavorite);
        myFavoriteAdapter = new MyFavoriteAdapter(this,list);
        // Registering before the first request means the receiver is already listening if that
        // request's response triggers a token refresh.
        registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        putDataToService();

        initListView();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate. Without it, the receiver stays registered
        // after the activity is destroyed.
        unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    /**
     * Converts dp to pixels using the display density; for example, 10 dp at density 2.0 gives 20
     * px. The int cast drops any fraction.
     */
    private int dp2px(int dp){
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return px;
    }

    private void initListView() {
        listview.setAdapter(myFavoriteAdapter);
        // Supplies the layout that MyListView uses for each row's cancel control.
        listview.setIcon(R.layout.item_listview_cancel_collection);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyFavoriteActivity.this,WebViewActivity.class);
                intent.setAction("com.webvivew.infodisplay");
                // No separator is inserted, so a Link of "/x" produces the host followed directly
                // by "/x".
                intent.putExtra("URL", "https://api.farmapp.example" + list.get(position).getLink());
                intent.putExtra("TITLE", "资讯详情");
                startActivity(intent);
            }
        });
        listview.setOnItemDeleteListener(new MyListView.OnItemDeleteListener() {
            @Override
            public void onItemDelete(int selectedItem) {
                // selectedItem indexes the same list the adapter shows, and it is passed on so the
                // success path removes that exact row.
                MyCollection myCollection =  list.get(selectedItem);
                deleteCollection(myCollection.getId(),selectedItem);
            }
        });
    }

    private void initTopbar() {
        ivTopBack =(ImageButton) findViewById(R.id.top_bar_back);
        tvTitle = (TextView)findViewById(R.id.top_bar_title);
        ivTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle.setText("我的收藏");
    }

    /**
     * Sends the row's Id as Ids. On code "0" the row at index is removed and the list is redrawn.
     * Any other code reloads the full list from the server and toasts a failure, while a transport
     * failure only toasts. The index captured at tap time is used unchanged, so the list must keep
     * the same order until the response arrives.
     */
    private void deleteCollection(String id, final int index) {
        String url = "https://api.farmapp.example/BFApi/CollectionApi/CancelCollection";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(this));
        map.put("Ids", id);
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try{
                    String json = arg0.result;
                    JSONObject object = new JSONObject(json);
                    String code = object.getString("code");
                    if(code.equals("0")){
                        list.remove(index);
                        myFavoriteAdapter.notifyDataSetChanged();
                    }
                    if(!code.equals("0")){
                        // Reloading brings the list back in step with the server after a delete it
                        // refused.
                        putDataToService();
                        ToastUtil.show(context, "删除失败");
                    }
                } catch (Exception e) {
                    ExceptionUtil.handleException(getApplication(), e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ToastUtil.show(context, "删除失败");
            }
        });
    }


    /**
     * Fetches all of the user's collections. It is called from onCreate, from tokenReceiver after
     * a token refresh, and after a refused delete. A successful body goes to paserJsonToString,
     * exceptions while handling it go to ExceptionUtil, and a transport failure shows the generic
     * error toast.
     */
    private void putDataToService() {

        String url = "https://api.farmapp.example/BFApi/CollectionApi/MyCollection";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(this));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try{
                    String json = arg0.result;
                    paserJsonToString(json);
                } catch (Exception e) {
                    ExceptionUtil.handleException(getApplication(), e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ToastUtil.showError(MyFavoriteActivity.this);
            }
        });
    }

    /**
     * Does all parsing and list changes inside runOnUiThread, so the list and adapter change on
     * the UI thread. Code "0" rebuilds the list, "40001" shows a dialog, "40004" requests a new
     * token, "40200" toasts the server's msg, and any other code gives a generic toast. JSON
     * errors are only printed.
     */
    private void paserJsonToString(final String json){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject object = new JSONObject(json);
                    String code = object.getString("code");
                    if(code.equals("0")){
                        JSONArray collectionArray = object.getJSONArray("CollectionList");
                        // Cleared only once code is "0", so an error reply keeps the current rows.
                        // A missing field in any entry throws and skips the notify below.
                        list.clear();
                        for (int i = 0; i < collectionArray.length(); i++) {
                            JSONObject msgjson = collectionArray.getJSONObject(i);
                            MyCollection myCollection = new MyCollection();
                            myCollection.setTitle(msgjson.getString("Title"));
                            myCollection.setCreateTime(msgjson.getString("CreateTime"));
                            myCollection.setICreateTime(msgjson.getString("ICreateTime"));
                            myCollection.setCollectionType(msgjson.getString("CollectionType"));
                            myCollection.setInfomationID(msgjson.getString("InfomationID"));
                            myCollection.setId(msgjson.getString("Id"));
                            myCollection.setMemberID(msgjson.getString("MemberID"));
                            myCollection.setLink(msgjson.getString("Link"));
                            list.add(myCollection);

                        }
                        myFavoriteAdapter.notifyDataSetChanged();
                    }else if(code.equals("40001")){
                        DialogUtil.showSingleDialog(context);
                    }else if(code.equals("40004")){
                        // This tag must match the one tokenReceiver was built with, so that the
                        // resend after the new token reaches this activity.
                        UpdateToken.updateToken(context , "MyFavoriteAcitivty");
                    }else if(code.equals("40200")){
                        String msg = object.getString("msg");
                        ToastUtil.show(context , msg);
                    }else {
                        ToastUtil.showError(context);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Holds one saved entry as the strings the server returned. Only Id, Link, Title and
     * CreateTime are read in this activity.
     */
    class MyCollection{
        String Title;
        String ICreateTime;
        String CollectionType;
        String CreateTime;
        String Id;
        String InfomationID;
        String MemberID;

        String Link;

        public void setLink(String link) {
            Link = link;
        }

        public String getLink() {
            return Link;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public void setICreateTime(String ICreateTime) {
            this.ICreateTime = ICreateTime;
        }

        public void setCollectionType(String collectionType) {
            CollectionType = collectionType;
        }

        public void setCreateTime(String createTime) {
            CreateTime = createTime;
        }

        public void setId(String id) {
            Id = id;
        }

        public void setInfomationID(String infomationID) {
            InfomationID = infomationID;
        }

        public void setMemberID(String memberID) {
            MemberID = memberID;
        }

        public String getTitle() {
            return Title;
        }

        public String getICreateTime() {
            return ICreateTime;
        }

        public String getCollectionType() {
            return CollectionType;
        }

        public String getCreateTime() {
            return CreateTime;
        }

        public String getId() {
            return Id;
        }

        public String getInfomationID() {
            return InfomationID;
        }

        public String getMemberID() {
            return MemberID;
        }
    }

    /**
     * Renders each collection as a row showing its title and creation time, and reuses rows
     * through ViewHolder.
     */
    class MyFavoriteAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Context context;
        List<MyCollection> myCollectionList;

        MyFavoriteAdapter(Context context, List<MyCollection> _list) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
            myCollectionList = _list;
        }

        @Override
        public int getCount() {
            return myCollectionList.size();
        }

        @Override
        public Object getItem(int position) {
            return myCollectionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder=new ViewHolder();
                view = mInflater.inflate(R.layout.item_my_favorite, null);
                viewHolder.tvTitle=(TextView)view.findViewById(R.id.tv_myfavoritetitle);
                viewHolder.tvDate=(TextView)view.findViewById(R.id.tv_myfavoritedate);
                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)view.getTag();
            }
            // Reads the outer list rather than myCollectionList. Both refer to the one object
            // passed in onCreate, so they always agree.
            viewHolder.tvDate.setText(list.get(position).getCreateTime());
            viewHolder.tvTitle.setText(list.get(position).getTitle());
            return view;
        }
        class ViewHolder{
            TextView tvDate;
            TextView tvTitle;
        }
    }
}
