package com.talteto.bigfarmer.viewcomponent;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ExceptionUtil;

/**
 * Bottom popup that picks the photo source: camera, album or cancel. The choice is reported to the
 * listener as an int code.
 */
public class PhotoPopuWindow implements View.OnClickListener{
	
	private Activity context;
	private View view;
	private PopupWindow popupWindow;
	private Button btnTakePhoto,btnChoosePhoto,btnCancel;
	private onItemClickListeners clickListeners;

	public PhotoPopuWindow(Activity context) {
		try{
			this.context = context;
			view = LayoutInflater.from(context).inflate(R.layout.photo_popuwindow, null);
			setView();
			popupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			popupWindow.setAnimationStyle(R.style.popWindow_anim_style);
			// A non-null background is what lets outside touches and Back dismiss the popup.
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Every dismissal reports code 0, so the caller can undim its window however the popup
			// closed.
			popupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					clickListeners.onclickOkPop(0);
				}
			});
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
	}

	private void setView(){
		btnTakePhoto = (Button) view.findViewById(R.id.btn_takePhoto);
		btnChoosePhoto = (Button) view.findViewById(R.id.btn_choosePhoto);
		btnCancel = (Button) view.findViewById(R.id.btn_photoCancel);
		
		btnTakePhoto.setOnClickListener(this);
		btnChoosePhoto.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		try{
			// Codes are 1 camera and 2 album. The listener closes the popup itself.
			switch (v.getId()) {
			case R.id.btn_takePhoto:
				clickListeners.onclickOkPop(1);
				break;
			case R.id.btn_choosePhoto:
				clickListeners.onclickOkPop(2);
				break;
			case R.id.btn_photoCancel:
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
	 * Shown at the bottom of the window that holds parent, not as a drop-down.
	 */
	public void showAsDropDown(View parent){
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
