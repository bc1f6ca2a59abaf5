/*
 * Shows the home screen: an auto-rotating advertisement banner, four image buttons and four
 * shortcut rows whose targets depend on the stored login state, user type and certification
 * status. onCreateView binds the views and starts the banner request. When that request succeeds,
 * its callback builds the indicator dots, the page listener, the adapter and a Timer that advances
 * the pager; a touch flag shared with the timer thread pauses the advance. onResume refreshes the
 * crop and service lists held in the static ConfigFromServer fields through a Volley queue and
 * re-applies the user-type label. Most click targets check login first and certification second,
 * and stop after showing a dialog when either check fails.
 */
package com.talteto.bigfarmer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.BannerInfoActivity;
import com.talteto.bigfarmer.activities.FarmerMyAttentionActivity;
import com.talteto.bigfarmer.activities.FarmerMyCertificateActivity;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.FarmerPublishActivity;
import com.talteto.bigfarmer.activities.FarmerSimplePublishActivity;
import com.talteto.bigfarmer.activities.GrabPostActivity;
import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.MerchantMyCertificateActivity;
import com.talteto.bigfarmer.activities.MerchantServiceActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.MyFavoriteActivity;
import com.talteto.bigfarmer.activities.ReleaseQuestion;
import com.talteto.bigfarmer.activities.WebViewActivity;
import com.talteto.bigfarmer.model.AdvertisementList;
import com.talteto.bigfarmer.model.BannerEntiy;
import com.talteto.bigfarmer.utils.ConfigFromServer;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomePageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Only setButton writes this: 1 for "Service" and 0 for "Farmer". A logged-out user or any
     * other type keeps the previous value.
     */
    private int identity = 0; //服务商=1, 农民=0

    /**
     * Both are filled from the argument bundle in onCreate and stay null when the fragment was
     * created without arguments.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach; the timer casts it to Activity to reach the UI thread, and the analytics
     * events use it. Until attachment it is null, and the timer checks for that.
     */
    private Context context;
    /**
     * A fresh queue is built in each onCreateView and stopped in onDestroyView; doServerTask adds
     * its basic-data requests here.
     */
    RequestQueue queue;
    ImageView mBtnLianmeng, mBtnZhijia, mBtnFuwu, mBtnZixun;
    private LinearLayout mll_mydemands, mll_myfavorite, mll_myattention, mll_mymessage;

    private TextView mTvDemand;//我的需求 / 我的工作
    /**
     * Holds the banner list from the last successful loadData response. The adapter, the indicator
     * dots, the page title and the timer's wrap jump all index into it.
     */
    public List<AdvertisementList> data;
    Button mBtnPublish;
    private ViewPager viewPager;
    /**
     * Holds one dot per banner entry, in the same order as data, built by initView.
     */
    private ImageView[] mIndicator;
    private LinearLayout layout;
    private TextView mBannerTitle;

    /**
     * A new Timer is created on each successful banner load, because onDestroyView cancels the
     * previous one and a cancelled Timer cannot be reused.
     */
    private Timer mTimer;
    /**
     * The fake page the timer advances from. onPageSelected overwrites it with the page actually
     * shown, so after a manual swipe the rotation continues from the user's page.
     */
    private int mBannerPosition = 0;
    /**
     * The adapter reports this many pages instead of data.size(), so the banner can be swiped in
     * both directions. Each page shows entry position % data.size(), for example page 7 of 3
     * entries shows entry 1.
     */
    private final int FAKE_BANNER_SIZE = 100;
    /**
     * Written by the touch listener on the UI thread and read by mTimerTask on the Timer's
     * background thread.
     */
    private boolean mIsUserTouched = false;  //记录是否是手指一直触摸viewpager
    /**
     * This task is never scheduled directly. The Timer in loadData schedules a wrapper that calls
     * run() on each tick, so the same rotation logic serves every Timer created after the view is
     * rebuilt.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            // While a finger is down the whole tick is skipped, so the counter does not move and
            // the page stays put.
            if (!mIsUserTouched) {
                // Advances by one fake page and wraps at the end; for example 98 becomes 99 and 99
                // becomes 0.
                mBannerPosition = ((mBannerPosition + 1) % FAKE_BANNER_SIZE);
                // Page changes must happen on the UI thread, so the tick posts them to the
                // Activity. The null check skips ticks that arrive before onAttach has stored a
                // context.
                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On reaching the last fake page (99), the pager jumps without
                            // animation to page data.size() - 1, for example page 2 for 3 entries.
                            // onPageSelected then resets the counter to that page, so the rotation
                            // never runs off the end.
                            if (mBannerPosition == FAKE_BANNER_SIZE - 1) {
                                viewPager.setCurrentItem(data.size() - 1, false);
                            } else {
                                viewPager.setCurrentItem(mBannerPosition);
                            }

                        }
                    });
                }
            }
        }
    };

    public HomePageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomePageFragment.
     */
    public static HomePageFragment newInstance(String param1, String param2) {
        // The strings travel in the argument bundle rather than in fields, so they survive the
        // fragment being recreated; onCreate reads them back.
        HomePageFragment fragment = new HomePageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_page, container, false);
        // Every new view gets its own queue because onDestroyView stops the old one.
        queue = Volley.newRequestQueue(getActivity());
        mBtnLianmeng = (ImageView) view.findViewById(R.id.btn_lianmeng);
        mBtnZhijia = (ImageView) view.findViewById(R.id.btn_zhijia);
        mBtnFuwu = (ImageView) view.findViewById(R.id.btn_fuwu);
        mBtnZixun = (ImageView) view.findViewById(R.id.btn_zixun);
        mBtnPublish = (Button) view.findViewById(R.id.publish);


        viewPager = (ViewPager) view.findViewById(R.id.vp_images);
        mBannerTitle = (TextView) view.findViewById(R.id.banner_title);
        mTvDemand = (TextView) view.findViewById(R.id.tv_mydemand);
        mll_mydemands = (LinearLayout) view.findViewById(R.id.ll_demands);
        mll_myfavorite = (LinearLayout) view.findViewById(R.id.ll_favorite);
        mll_mymessage = (LinearLayout) view.findViewById(R.id.ll_mymessage);
        mll_myattention = (LinearLayout) view.findViewById(R.id.ll_myattention);

        mBtnLianmeng.setOnClickListener(this);
        mBtnZhijia.setOnClickListener(this);
        mBtnFuwu.setOnClickListener(this);
        mBtnZixun.setOnClickListener(this);
        mll_mydemands.setOnClickListener(this);
        mll_myfavorite.setOnClickListener(this);
        mll_myattention.setOnClickListener(this);
        mll_mymessage.setOnClickListener(this);

        // This only starts the asynchronous banner request. The pager has no adapter and no dots
        // until that request succeeds.
        setBanner();
        setButton();
        return view;
    }

    /**
     * Reads the login flag and user type from SpfUtil. "Service" relabels the demand row as 我的工作
     * and swaps the btn_fuwu image; "Farmer" restores both. It runs from both onCreateView and
     * onResume, so a login made in another screen shows up on return.
     */
    private void setButton() {
        boolean isLogin = (boolean) SpfUtil.getValue(getActivity(), "LoginState", false);
        if (isLogin) {
            String logintype = (String) SpfUtil.getValue(getActivity(), "MemberExpertTypeCode", "");
            if (logintype.equals("Service")) {
                mTvDemand.setText("我的工作");
                mBtnFuwu.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_main_qiangdan));
                identity = 1;
            } else if (logintype.equals("Farmer")) {
                mTvDemand.setText("我的需求");
                mBtnFuwu.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_main_fuwu));
                identity = 0;
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the background timer can reach runOnUiThread and so analytics calls have a
        // Context outside view callbacks.
        this.context = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //停止轮播计时器和请求队列，重建视图时重新开始
        if (mTimer != null) {
            mTimer.cancel();
        }
        queue.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        //更新作物和服务类型列表
        doServerTask("Crop");
        doServerTask("Service");
        setButton();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        boolean isLogin = (boolean) SpfUtil.getValue(getActivity(), "LoginState", false);
        // The default "false" here matches neither "Farmer" nor "Service", so a missing type falls
        // through those branches.
        String loginType = (String) SpfUtil.getValue(getActivity(), "MemberExpertTypeCode", "false");
        switch (id) {
            // A logged-in, certified farmer opens the demand list and a service user opens
            // GrabPostActivity; any other type does nothing.
            case R.id.ll_demands:  //我的需求或者我的工作
                if (!isLogin) {
                    showDialog();
                } else {
                    // showRenzhengDialog returns true when it has just shown a certification
                    // prompt, and then navigation stops here; the user must act on that dialog
                    // first.
                    if (!showRenzhengDialog()) {
                        if (loginType.equals("Farmer")) {
                            startActivity(new Intent(getActivity(), FarmerMyDemandActivity.class));
                        } else if (loginType.equals("Service")) {
                            startActivity(new Intent(getActivity(), GrabPostActivity.class));
                        }
                    }
                }
                break;
            // Favorites only need login; this is the one row that skips the certification check.
            case R.id.ll_favorite:  //我的收藏
                if (isLogin) {
                    Intent intent = new Intent(getActivity(), MyFavoriteActivity.class);
                    startActivity(intent);

                } else {
                    showDialog();
                }
                break;

            case R.id.ll_mymessage:  //我的消息
                if (!isLogin) {
                    showDialog();
                } else {
                    if (!showRenzhengDialog()) {
                        Intent intente = new Intent(getActivity(), MessagesActivity.class);
                        startActivity(intente);
                    }
                }


                break;


            case R.id.ll_myattention:  //我的关注
                if (!isLogin) {
                    showDialog();
                } else {
                    if (!showRenzhengDialog()) {
                        if (loginType.equals("Farmer")) {
                            Intent intent1 = new Intent(getActivity(), FarmerMyAttentionActivity.class);
                            startActivity(intent1);
                        } else {
                            Intent intent = new Intent(getActivity(), FarmerMyAttentionActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                break;

            case R.id.btn_lianmeng:  //联盟
                if (!isLogin) {
                    showDialog();
                } else {
                    if (!showRenzhengDialog()) {
                        MobclickAgent.onEvent(context, EventID.LIANMENGZIXUN);
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.setAction("com.webview.lianmeng");
                        startActivity(intent);
                    }
                }
                break;
            // This is the only target that needs neither login nor certification.
            case R.id.btn_zixun: {   //资讯
                MobclickAgent.onEvent(context, EventID.NONGYEZIXUN);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.setAction("com.webview.zixun");
                startActivity(intent);
                break;
            }
            // A certified farmer picks between the simple and the full publish form in a dialog,
            // and the PUBLISH event is logged as soon as the dialog opens. Other user types go
            // straight to MerchantServiceActivity.
            case R.id.btn_fuwu:
                if (!isLogin) {
                    showDialog();
                } else {
                    if (!showRenzhengDialog()) {
                        if (loginType.equals("Farmer")) {
                            MobclickAgent.onEvent(context, EventID.PUBLISH);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setMessage("直接描述将简单描述需求并发布，完整需求单可得到更多服务商为您抢单提供支持，同时还有更优惠的价格和更优质的服务");
                            alertDialog.setNegativeButton("直接描述",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getActivity(), FarmerSimplePublishActivity.class);
                                            startActivity(intent);
                                        }
                                    });

                            alertDialog.setPositiveButton("完整需求单", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This event fires only when the full form is chosen; the
                                    // simple-form button logs nothing extra.
                                    MobclickAgent.onEvent(context, EventID.WANZHENGXUQIUDAN);
                                    Intent intent = new Intent(getActivity(), FarmerPublishActivity.class);
                                    startActivity(intent);
                                }
                            });
                            alertDialog.show();
                        } else {
                            Intent intent = new Intent(getActivity(),MerchantServiceActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                break;
            case R.id.btn_zhijia:  //专家问答
                if (!isLogin) {
                    showDialog();
                } else {
                    if (!showRenzhengDialog()) {
                        MobclickAgent.onEvent(context, EventID.ZHIBAOWENDA);
                        Intent intent1 = new Intent(getActivity(), ReleaseQuestion.class);
                        startActivity(intent1);
                    }

                }
                break;
        }
    }






    private void setBanner() {
        loadData();
    }
    /**
     * Offers a login prompt. Confirm opens LoginActivity and cancel closes the dialog.
     */
    public void showDialog() {
        final SelectionDialog dialog = new SelectionDialog(getActivity(), "提示", "登录可以享受优质服务，是否现在登录？", "立即登录", "暂不登录");
        // With back-press and outside taps both disabled, the user has to pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                IntentStartUtil.startIntent(getActivity(), LoginActivity.class);
            }
        });

        dialog.setOnCancleListener(new BaseDialog.OnCancleListener() {
            @Override
            public void onCancle(String result) {
                dialog.cancel();
            }
        });

    }






    /**
     * Posts to the banner endpoint. When the response code is "0", it stores the list, builds the
     * dots and the page listener, sets the adapter and starts a Timer whose period in milliseconds
     * is the response's RotateSpeed. Any exception in this path is only printed, for example a
     * non-numeric RotateSpeed or a missing code, and the banner then stays without dots and may
     * stay without rotation.
     */
    private void loadData() {
        Map<String, String> parameter = new HashMap<>();
        parameter.put("Access_Token", "");
        RequestParams Params = HttpUtil.requestPostParams(parameter);
        HttpUtil.PostHttpRequest("https://api.farmapp.example/BFApi/AdvertisementApi/GetIndexBanner", Params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    final BannerEntiy entity = GsonUtil.GsonToBean(responseInfo.result, BannerEntiy.class);
                    // Any other response code is ignored without a message.
                    if (entity.getCode().equals("0")) {
                        data = entity.getAdvertisementList();
                        // setIndicator, called from onPageSelected, needs layout and the dots, so
                        // initView and initEvent run before the adapter makes pages selectable.
                        initView();
                        initEvent();
                        BannerAdapter adapter = new BannerAdapter(getActivity(), data);
                        viewPager.setAdapter(adapter);
                        //视图销毁时计时器已取消；TimerTask只能排期一次，所以每次新建
                        mTimer = new Timer();
                        // A delay of 0 runs the first tick at once. The period comes from the
                        // server, so a RotateSpeed of "3000" gives one advance every three
                        // seconds.
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mTimerTask.run();
                            }
                        }, 0, Integer.parseInt(entity.getRotateSpeed()));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                // The response can arrive after the fragment is detached, when getContext() is
                // null; the toast is then skipped.
                final Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, "请检查您的网络状态", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adds one 20x20-pixel dot with a 10-pixel left margin per entry to the Activity's indicator
     * layout, and disables the first dot to mark page 0 as current. The dots are appended, so each
     * successful load adds another set. It also installs the touch listener that pauses the timer.
     */
    private void initView() {
        mIndicator = new ImageView[data.size()];
        layout = (LinearLayout) getActivity().findViewById(R.id.indicatorLayoutId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
        params.leftMargin = 10;
        for (int i = 0; i < data.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(params);
            imageView.setBackgroundResource(R.drawable.dot_selector);
            layout.addView(imageView);
            mIndicator[i] = imageView;
        }
        // This needs at least one banner entry; with an empty list there is no child 0.
        layout.getChildAt(0).setEnabled(false);

        // Returning false leaves the touch event to the pager, so swiping still works; the flag
        // only suppresses timer ticks between down and up.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        mIsUserTouched = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mIsUserTouched = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        mIsUserTouched = false;
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Maps the fake page to an entry by modulo. For example, page 7 with 3 entries gives index 1:
     * dot 1 is disabled as current, dots 0 and 2 are enabled, and the title becomes entry 1's
     * content.
     */
    private void setIndicator(int position) {
        int index = (position % data.size());
        for (int i = 0; i < data.size(); i++) {
            if (index == i) {
                layout.getChildAt(i).setEnabled(false);
            } else {
                layout.getChildAt(i).setEnabled(true);
            }
        }

        if(data == null || data.size() == 0) {
            return;
        } else {
            mBannerTitle.setText(data.get(index).getContent());
        }
    }

    /**
     * Only onPageSelected does work. Whatever moved the page (a swipe, a timer tick or a wrap
     * jump), it syncs mBannerPosition and refreshes the dots and title.
     */
    private void initEvent() {

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mBannerPosition = position;
                setIndicator(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Presents FAKE_BANNER_SIZE pages over the banner list, inflating a new item view for each
     * page it instantiates. Images and clicks read the outer data field; the only construction, in
     * loadData, passes that same list as datas.
     */
    private class BannerAdapter extends PagerAdapter {
        private List<AdvertisementList> datas;
        private Context context;

        public BannerAdapter(Context context, List<AdvertisementList> datas) {
            this.context = context;
            this.datas = datas;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Folds the fake position onto a real entry, for example position 5 with 3 entries
            // shows entry 2.
            final int pos = position % datas.size();
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageLoaderUtils.displayNormalImg(data.get(pos).getImage(), image);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = data.get(pos).getUrl();
                    // Entries without a URL are not clickable. Otherwise the whole entry is passed
                    // to BannerInfoActivity as an extra under the key "MainActivity".
                    if (url != null && !url.equals("")) {
                        Intent intent = new Intent(getActivity(), BannerInfoActivity.class);
                        intent.putExtra("MainActivity", data.get(pos));
                        getActivity().startActivity(intent);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Views are not recycled; each page removed here is inflated again if the user comes
            // back to it.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reports the fake count, not datas.size(), which is what allows the wrap-around
            // paging.
            return FAKE_BANNER_SIZE;
        }


        /**
         * Runs after every pager update and keeps the current page away from both ends without
         * animation. Page 0 jumps to datas.size(), which shows entry 0 again, so a backward swipe
         * still has room; page 99 jumps to datas.size() - 1. With 3 entries that is 0 → 3 and 99 →
         * 2.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            int position = viewPager.getCurrentItem();
            if (position == 0) {
                position = datas.size();
                viewPager.setCurrentItem(position, false);
            } else if (position == FAKE_BANNER_SIZE - 1) {
                position = datas.size() - 1;
                viewPager.setCurrentItem(position, false);
            }
        }

    }

    /**
     * Only code "0" changes state, by saving the whole JSON through SpfUtil.saveUserInfo. Codes
     * 40004 and 40001, other codes and parse errors are all ignored.
     */
    private void PaserJsonToString(String result) {
        String code;
        try {
            JSONObject json = new JSONObject(result);
            code = json.getString("code");
            if (code.equals("0")) {
                SpfUtil.saveUserInfo(getActivity(), json);
            } else if (code.equals("40004")) { // Token过期
            } else if (code.equals("40001")) { // 服务错误
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads StatusCode from SpfUtil. NotApply and NotAuthenticationApprove show a prompt offering
     * certification and return true. Applying shows a waiting notice and returns true. Any other
     * value, including the "false" default for a missing key, returns false so the caller goes on.
     * Callers check login before calling this.
     */
    private boolean showRenzhengDialog() {
        String statuscode = (String) SpfUtil.getValue(getActivity(), "StatusCode", "false");
        if ("NotApply".equals(statuscode) || "NotAuthenticationApprove".equals(statuscode)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("还未进行认证，是否立即认证？");
            // The negative button is the one that acts: it opens the farmer or merchant
            // certificate screen. The positive 离开 button only closes the dialog.
            alertDialog.setNegativeButton("认证", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The user type is read at click time; "Farmer" opens the farmer screen and
                    // any other value, including the "false" default, opens the merchant one.
                    String logintype = (String) SpfUtil.getValue(getActivity(), "MemberExpertTypeCode", "false");
                    if (logintype.equals("Farmer")) {
                        Intent intent = new Intent(getActivity(), FarmerMyCertificateActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), MerchantMyCertificateActivity.class);
                        startActivity(intent);
                    }
                }
            });
            alertDialog.setPositiveButton("离开",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            alertDialog.show();
            return true;
        } else if ("Applying".equals(statuscode)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("认证审核中，请稍等");
            alertDialog.setNegativeButton("确认",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {

                        }
                    });
            alertDialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts the stored token to the member endpoint and hands the body to PaserJsonToString to
     * refresh the saved user info. Network failures do nothing, and exceptions while handling the
     * body go to ExceptionUtil.
     */
    private void updateuserinfo() {
        String url = "https://api.farmapp.example/BFApi/MemberApi/MemberByToken";
        Map<String, String> parameter = new HashMap<>();
        parameter.put("Access_Token", SpfUtil.getToken(getActivity()));
        RequestParams Params = HttpUtil.requestPostParams(parameter);
        HttpUtil.PostHttpRequest(url, Params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String result = arg0.result;
                    PaserJsonToString(result);
                } catch (Exception e) {
                    ExceptionUtil.handleException(getActivity(), e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
            }
        });
    }

    /**
     * Fetches one kind of basic data ("Crop" or "Service", as passed by onResume) through the
     * Volley queue. On code 0 it builds parallel lists where index i of the code list matches
     * index i of the name list, then replaces the matching ConfigFromServer pair. On 40004 it
     * refreshes the token and sends again; 40001 is silent; any other code shows a toast. Volley
     * errors are ignored.
     */
    private void doServerTask(final String type) {
        //1获取url
        String url = "https://api.farmapp.example/BFApi/SystemManagementApi/GetBasicData";
        //2封装参数
        Map<String, String> params = new HashMap<>();
        params.put("Access_Token", SpfUtil.getToken(getActivity()));
        params.put("Types", type);
        // Passing a non-null JSONObject body makes this Volley constructor send a POST with the
        // parameters as the JSON body.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 0) {
                    // If ParamList is missing, optJSONArray gives null and the stored lists keep
                    // their previous contents.
                    JSONArray arr = response.optJSONArray("ParamList");
                    if (arr != null && type == "Crop") {
                        ArrayList<String> CropCode = new ArrayList<String>();
                        ArrayList<String> CropValue = new ArrayList<String>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = arr.optJSONObject(i);
                            CropCode.add(object.optString("Code"));
                            CropValue.add(object.optString("Name"));
                        }
                        //给全局变量ConfigFromServer赋值
                        ConfigFromServer.cropCode = CropCode;
                        ConfigFromServer.cropValue = CropValue;
                    } else if (arr != null && type == "Service") {
                        ArrayList<String> ServiceCode = new ArrayList<String>();
                        ArrayList<String> ServiceValue = new ArrayList<String>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = arr.optJSONObject(i);
                            ServiceCode.add(object.optString("Code"));
                            ServiceValue.add(object.optString("Name"));
                        }
                        //给全局变量ConfigFromServer赋值
                        ConfigFromServer.serviceCode = ServiceCode;
                        ConfigFromServer.serviceValue = ServiceValue;
                    }
                } else if (code == 40004) {
                    //token过期，需要重新更新token
                    UpdateToken.updateToken(getActivity(), "MyActivity");
                    // The retry builds its parameters again, so it reads the token from SpfUtil
                    // afresh and sends the same type.
                    doServerTask(type);
                } else if (code != 40001) {

                    final Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "网络繁忙", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        //3.将JsonObjectRequest加入到Request队列中
        queue.add(jsonRequest);
    }

}
