/*
 * Shows the signed-in user's coupons in a list. When opened with the "notused" action, it also
 * lets the user pick one coupon and hand it back to the caller as the activity result. onCreate
 * reads the intent action, defaulting to "all", and posts it with the stored token to the coupon
 * API. paserJsonToString then refills the shared datalist that CouponAdapter renders. The action
 * field is shared state: it sets the server filter and also decides in getView whether rows can be
 * tapped.
 */
package com.talteto.bigfarmer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.CouponInfo;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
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

public class MyCouponActivity extends BaseActivity{

    private ImageButton ivTopBack;
    private TextView tvTitle;
    private Context context;
    /**
     * Backing list shared by reference with CouponAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<CouponInfo> datalist = new ArrayList<CouponInfo>();
    /**
     * Set once in onCreate, where a null intent action becomes ALL, so the adapter always reads a
     * non-null value after that.
     */
    private String action = "";
    public static final String ALL = "all";
    public static final String NOTUSED = "notused";
    public static final int GETUNUSEDCOUPON = 998;
    CouponAdapter couponAdapter;
    private ListView lv_coupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon);
        context = this;
        initTopbar();
        // The adapter is built before the request goes out, so it exists by the time the response
        // is parsed.
        initView();
        Intent intent = getIntent();
        action = intent.getAction();
        if(action == null){
            action = ALL;
        }
        // The same value that later controls row clicks is sent as the server-side filter.
        putDataToService(action);
    }

    private void initView(){
        lv_coupon = (ListView)findViewById(R.id.lv_mycoupon);
        couponAdapter = new CouponAdapter(this , datalist);
        lv_coupon.setAdapter(couponAdapter);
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
        tvTitle.setText("我的优惠券");
    }

    /**
     * Posts the token with the filter as CouponStates. A successful body goes to
     * paserJsonToString, and a transport failure shows the generic error toast.
     */
    private void putDataToService(String fileter) {

        String url = "https://api.farmapp.example/BFApi/CouponApi/GetMyCoupon";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(this));
        map.put("CouponStates", fileter);
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try{
                    String json = arg0.result;
                    paserJsonToString(json);
                } catch (Exception e) {
                    // Any exception thrown while handling the body is passed to ExceptionUtil with
                    // the application context.
                    ExceptionUtil.handleException(getApplication(), e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ToastUtil.showError(MyCouponActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Branches on the response's code field. "0" rebuilds the list from CouponList, "40001" shows
     * a dialog, "40004" asks UpdateToken for a new token under the given tag, "40200" toasts the
     * server's msg, and anything else toasts a generic error. A JSON error is only printed.
     */
    private void paserJsonToString(String json){
        try{
            JSONObject object = new JSONObject(json);
            // getString also returns a numeric code as text, so both 0 and "0" match the first
            // branch.
            String code = object.getString("code");
            if(code.equals("0")){
                JSONArray couponArray = object.getJSONArray("CouponList");
                // Clearing only after code is "0" keeps the old rows when the server reports an
                // error. A missing field in any coupon throws mid-loop and skips the notify below.
                datalist.clear();
                for (int i = 0; i < couponArray.length(); i++) {
                    JSONObject msgjson = couponArray.getJSONObject(i);
                    CouponInfo couponInfo = new CouponInfo();
                    couponInfo.setCouponNum(msgjson.getString("CouponNum"));
                    couponInfo.setCouponStates(msgjson.getString("CouponStates"));
                    couponInfo.setCreateTime(msgjson.getString("CreateTime"));
                    couponInfo.setEndTime(msgjson.getString("EndTime"));
                    couponInfo.setFarmerId(msgjson.getString("FarmerId"));
                    couponInfo.setId(msgjson.getString("Id"));
                    couponInfo.setIsStartUsing(msgjson.getString("IsStartUsing"));
                    couponInfo.setServiceId(msgjson.getString("ServiceId"));
                    couponInfo.setSource(msgjson.getString("Source"));
                    datalist.add(couponInfo);
                }
                // Required after the in-place refill, because the adapter holds the same list and
                // does not see the change on its own.
                couponAdapter.notifyDataSetChanged();
            }else if(code.equals("40001")){
                DialogUtil.showSingleDialog(context);
            }else if(code.equals("40004")){
                UpdateToken.updateToken(context , "AttestationInfoActivity");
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


    /**
     * Renders datalist one coupon per row. It holds the activity's list object, so changes made by
     * paserJsonToString show after notifyDataSetChanged.
     */
    private class CouponAdapter extends BaseAdapter{

        private List<CouponInfo> data = new ArrayList<CouponInfo>();
        private LayoutInflater mInflater;
        private Context context;

        CouponAdapter(Context _context , List<CouponInfo> list){
            context = _context;
            data = list;
            mInflater= LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a row only when no recycled view is given, and otherwise takes the cached
         * ViewHolder from the view's tag.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            if(view == null){
                view = mInflater.inflate(R.layout.item_coupon , null);
                viewHolder = new ViewHolder();
                viewHolder.rl_couponcontent = (RelativeLayout)view.findViewById(R.id.rl_couponcontent);
                viewHolder.tv_couponmoney = (TextView)view.findViewById(R.id.tv_couponmoney);
                viewHolder.tv_coupontime = (TextView)view.findViewById(R.id.tv_coupontime );
                viewHolder.tv_couponrule = (TextView)view.findViewById(R.id.tv_couponrule);
                viewHolder.iv_couponstate = (ImageView)view.findViewById(R.id.iv_couponstate);
                view.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder)view.getTag();
            }
            final CouponInfo couponInfo = data.get(i);
           // Only in pick mode does a tap return the coupon: it goes into the result intent as a
           // serializable extra under "CouponInfo" with result code 0, and the activity closes. In
           // other modes no listener is attached.
           if(action!=null && action.equals(NOTUSED)){
               viewHolder.rl_couponcontent.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       Intent intent = new Intent();
                       Bundle bundle = new Bundle();
                       bundle.putSerializable("CouponInfo", couponInfo);
                       intent.putExtras(bundle);
                       setResult(0 , intent);
                       finish();
                   }
               });
           }

            viewHolder.tv_couponrule.setText(couponInfo.getSource());
            // The validity text joins the two server strings, so a CreateTime of A and an EndTime
            // of B display as "A - B".
            viewHolder.tv_coupontime.setText(couponInfo.getCreateTime() + " - " + couponInfo.getEndTime());
            // Unused coupons hide the badge, while used and expired coupons each show their own
            // drawable. Any other state value leaves the badge as it was.
            if(couponInfo.getCouponStates().equals("notused")){
                viewHolder.iv_couponstate.setVisibility(View.GONE);
            }else if(couponInfo.getCouponStates().equals("alreadyused")){
                viewHolder.iv_couponstate.setImageResource(R.drawable.shiyong);
                viewHolder.iv_couponstate.setVisibility(View.VISIBLE);
            }else if(couponInfo.getCouponStates().equals("overdue")){
                viewHolder.iv_couponstate.setImageResource(R.drawable.guoqi);
                viewHolder.iv_couponstate.setVisibility(View.VISIBLE);
            }
            return view;
        }

    }

    /**
     * Caches a row's child views so that getView skips findViewById on recycled rows.
     */
    private class ViewHolder{
        RelativeLayout rl_couponcontent;
        TextView tv_couponmoney;
        TextView tv_coupontime;
        TextView tv_couponrule;
        ImageView iv_couponstate;
    }
}
