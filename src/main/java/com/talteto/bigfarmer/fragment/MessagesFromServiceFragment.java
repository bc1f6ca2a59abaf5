/*
 * Shows the signed-in member's messages in a swipe-deletable list and opens a screen chosen from
 * the member's role and each message's type when a row is tapped. The list object `items` is
 * shared with `MessageAdapter`. Loading and deleting both post the stored access token to the
 * server, change `items` only when the response code is "0", and then refresh the adapter. Each
 * call to `onCreateView` starts a fresh load. Network callbacks check `getActivity()` before
 * showing toasts, because they can arrive after the fragment has detached.
 */
package com.talteto.bigfarmer.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talteto.bigfarmer.Datas.MessageItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.GrabPostActivity;
import com.talteto.bigfarmer.adapters.MessageAdapter;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.viewcomponent.MyListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFromServiceFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The adapter is built over this same list object, so changes made here appear on screen only
     * after `msgAdapter.notifyDataSetChanged()` is called; both the delete path and the load path
     * depend on that.
     */
    private ArrayList<MessageItem> items=new ArrayList<>();
    private  MessageAdapter msgAdapter;
    private MyListView listView;

    private String mParam1;

    private String mParam2;



    /**
     * Stores both strings in the arguments bundle, which the framework keeps across fragment
     * recreation; `onCreate` reads them back.
     */
    public static MessagesFromServiceFragment newInstance(String param1, String param2) {
        MessagesFromServiceFragment fragment = new MessagesFromServiceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MessagesFromServiceFragment() {
        // Required empty public constructor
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
        View view=inflater.inflate(R.layout.fragment_messages_from, container, false);
        msgAdapter=new MessageAdapter(getActivity(),items);
        listView=(MyListView)view.findViewById(R.id.lv_messages);
        listView.setAdapter(msgAdapter);
        // `MyListView` reports a delete gesture with the row position, which is used directly as
        // an index into `items`.
        listView.setOnItemDeleteListener(new MyListView.OnItemDeleteListener() {
            @Override
            public void onItemDelete(int selectedItem) {
                    deleteMessage(selectedItem);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The role comes from preferences; the default "false" matches neither branch, so
                // a tap does nothing until a role of "Farmer" or "Service" has been stored.
                String loginType=(String) SpfUtil.getValue(getActivity(),"MemberExpertTypeCode","false");
                if(loginType.equals("Farmer")){
                    Intent intent=new Intent(getActivity(), FarmerMyDemandActivity.class);
                    // Farmer mapping: "ByRobRemind" opens the ROB view, "ByComplete" opens
                    // EVELUATE, and any other type code falls through to COMPLETE.
                    if(items.get(position).TypeCode.equals("ByRobRemind")){
                        intent.setAction(FarmerMyDemandActivity.ROB);
                    }
                   else if(items.get(position).TypeCode.equals("ByComplete")){
                        intent.setAction(FarmerMyDemandActivity.EVELUATE);
                    }
                    else{
                        intent.setAction(FarmerMyDemandActivity.COMPLETE);
                    }

                    startActivity(intent);
                }
                else if(loginType.equals("Service")){


                    Intent intent=new Intent(getActivity(),GrabPostActivity.class);

                    // Service mapping: "RobRemind", "ShowPhone" and "Cooperation" all open ROB,
                    // "Complete" opens EVELUATE, and everything else opens COMPLETE; the codes
                    // differ from the farmer ones, so the same message type is matched differently
                    // per role.
                    if(items.get(position).TypeCode.equals("RobRemind")
                            ||items.get(position).TypeCode.equals("ShowPhone")
                            ||items.get(position).TypeCode.equals("Cooperation")){
                        intent.setAction(GrabPostActivity.ROB);
                    }
                    else{
                        if(items.get(position).TypeCode.equals("Complete")){
                            intent.setAction(GrabPostActivity.EVELUATE);
                        }else{
                            intent.setAction(GrabPostActivity.COMPLETE);
                        }

                    }
                    startActivity(intent);
                }
            }
        });
        // This runs after the adapter is attached because the parse step calls
        // `notifyDataSetChanged` on it.
        putDataToService();

        return view;
    }

    public void onButtonPressed(Uri uri) {

    }

    /**
     * Sends the message ID at `index` as "Ids", together with the token. The row is removed
     * locally only after the server confirms, so a failed request leaves the list unchanged.
     */
    private void deleteMessage(final int index){
        String activityUrl = "https://api.farmapp.example/BFApi/MemberMessageApi/DeleteMemberMessage";
        Map<String,String> map=new HashMap<String,String>();
        String token=SpfUtil.getToken(getActivity());
        map.put("Access_Token", token);
        map.put("Ids",items.get(index).ID);
        RequestParams params= HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(activityUrl, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                try {
                    String json=stringResponseInfo.result;
                    JSONObject obj=new JSONObject(json);
                   String code=obj.getString("code");
                    // A code of "0" means success; any other code, a parse exception or a network
                    // failure all end in the same "delete failed" toast.
                    if(code.equals("0")){
                // `index` is the position captured when the delete gesture fired, not a position
                // looked up again when the response arrives.
                items.remove(index);
                        msgAdapter.notifyDataSetChanged();
                    }else {
                        if(getActivity()!=null){
                            ToastUtil.show(getActivity(),"删除失败");
                        }
                    }

                } catch (Exception e) {
                    ExceptionUtil.handleException(getActivity(), e);
                    if(getActivity()!=null){
                        ToastUtil.show(getActivity(),"删除失败");
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if(getActivity()!=null){
                    ToastUtil.show(getActivity(),"删除失败");
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Requests the message list with a fixed page index of 0 and page size of 100, so at most the
     * first 100 messages are loaded and no paging follows.
     */
    private void putDataToService(){
        String activityUrl = "https://api.farmapp.example/BFApi/SystemManagementApi/Message";
        Map<String,String> map=new HashMap<String,String>();
       String token=SpfUtil.getToken(getActivity());
        map.put("Access_Token", token);
        map.put("PageIndex","0");
        map.put("PageSize","100");
        RequestParams params= HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(activityUrl, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                // `PaserJsonToString` catches its own `JSONException`, so this handler only sees
                // other runtime exceptions, such as a null result.
                try {
                    String json=stringResponseInfo.result;
                    PaserJsonToString(json);
                } catch (Exception e) {
                    if(getActivity()!=null){
                        ToastUtil.show(getActivity(),"请求数据失败");
                    }
                    ExceptionUtil.handleException(getActivity(), e);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                    Context context = getActivity();
                if(context != null) {
                    ToastUtil.showError(getActivity());
                }
            }


        });
    }

    /**
     * Rebuilds `items` from the response. A code other than "0" leaves the current list and the
     * view untouched.
     */
    private void  PaserJsonToString(String json){
        try {
            JSONObject obj=new JSONObject(json);
            String code=obj.getString("code");
            if(code.equals("0")){
                // The list is cleared before refilling, so a reload replaces the messages rather
                // than appending duplicates.
                items.clear();
                JSONArray messageArray=obj.getJSONArray("MessageList");
                for(int i=0;i<messageArray.length();i++){
                    JSONObject msgjson=messageArray.getJSONObject(i);
                    MessageItem msg=new MessageItem();
                    // `getString` throws `JSONException` when a key is absent. The exception is
                    // caught below and only printed, and the adapter refresh at the end is
                    // skipped.
                    msg.Content=msgjson.getString("Content");
                    msg.CreateTime=msgjson.getString("CreateTime");
                    msg.ID=msgjson.getString("ID");
                    msg.ForeignKeyID=msgjson.getString("ForeignKeyID");
                    msg.MessageState=msgjson.getString("MessageState");
                    msg.TypeCode=msgjson.getString("TypeCode");
                    items.add(msg);
                }
                msgAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
