/*
 * Presents a bottom-anchored share sheet with four targets and a cancel button, and reports the
 * choice to one listener as an integer code. The constructor inflates the layout, routes each
 * row's clicks to this object's onClick, and builds the PopupWindow with a dismiss hook. Rows
 * report codes 1 to 4, and every dismissal reports 0. The listener must therefore be set before
 * the popup is shown or clicked.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ExceptionUtil;

public class SharePopuWindow implements View.OnClickListener{
	
	private static Uri tempUri;
	private Activity context;
	private View view;
	private PopupWindow popupWindow;
	private LinearLayout llShareMoments,llShareWeChat,llShareQQ,llShareQQzone;
	private Button btnCanel;
	private onItemClickListeners clickListeners;
	
	

	public SharePopuWindow(Activity context) {
		try{
			this.context = context;
			view = LayoutInflater.from(context).inflate(R.layout.share_photopopular, null);
			setView();
			// Full parent width and wrapped height, so the sheet spans the screen horizontally.
			popupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			popupWindow.setAnimationStyle(R.style.popWindow_anim_style);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					// This runs on every dismissal: from cancel, from an outside touch or after
					// the QQ rows. So code 0 follows codes 3 and 4, and it is the only code
					// reported for cancel.
					clickListeners.onclickOkPop(0);
				}
			});
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
	}

	private void setView(){
		llShareMoments = (LinearLayout) view.findViewById(R.id.ll_shareMomnets);
		llShareWeChat = (LinearLayout) view.findViewById(R.id.ll_shareWeChat);
		llShareQQ = (LinearLayout) view.findViewById(R.id.ll_shareQQ);
		llShareQQzone = (LinearLayout) view.findViewById(R.id.ll_shareQQzone);
		btnCanel = (Button) view.findViewById(R.id.btn_shareCancel);
		
		llShareMoments.setOnClickListener(this);
		llShareWeChat.setOnClickListener(this);
		llShareQQ.setOnClickListener(this);
		llShareQQzone.setOnClickListener(this);
		btnCanel.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		try{
			switch (v.getId()) {
			case R.id.ll_shareMomnets:
				// Codes 1 and 2 leave the popup open, and the caller closes it with dissmiss when
				// it chooses.
				clickListeners.onclickOkPop(1);
				break;
			case R.id.ll_shareWeChat:
				clickListeners.onclickOkPop(2);
				break;
			case R.id.ll_shareQQ:
				clickListeners.onclickOkPop(3);
				dissmiss();
				break;				
			case R.id.ll_shareQQzone:
				clickListeners.onclickOkPop(4);
				dissmiss();
				break;
			case R.id.btn_shareCancel:
				dissmiss();
				break;
			default:
				break;
			}
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
	}

	public void dissmiss() {
		try{
			popupWindow.dismiss();
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
	}
	/**
	 * The popup is placed at the bottom of the window that holds parent, with no offset. Focus and
	 * outside-touch settings are changed after showing, so update() is called to apply them.
	 */
	public  void showAsDropDown(View parent){
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		popupWindow.setFocusable(true);
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.update();
	}


	public void setClickListeners(onItemClickListeners clickListeners) {
		this.clickListeners = clickListeners;
	}
	
	//自定义监听器
	public interface onItemClickListeners{
		public void onclickOkPop(int i);
	}

}
