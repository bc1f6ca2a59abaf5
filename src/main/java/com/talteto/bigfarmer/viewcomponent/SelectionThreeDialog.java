/*
 * Shows a two-button confirmation dialog with a title, an OK label and a cancel label. The
 * constructor stores the texts. onCreate inflates the layout and then runs setViews before
 * setListener, because the listeners attach to the views that setViews looks up. Each button
 * dismisses the dialog and then calls its optional listener with null. show sizes the window to
 * nine tenths of the display width.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ExceptionUtil;

public class SelectionThreeDialog extends BaseDialog{
	
	private Context context;
	private TextView tvDialogSelectionThreeTitle,tvDialogSelectionThreeCancel,tvDialogSelectionThreeOk;
	private String title,okText,cancelText;
	private OnCancleListener mOnCancleListener;
	private OnConfirmListener mOnConfirmListener;
	
	

	public SelectionThreeDialog(Context context,String title,String okText,String cancelText) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.context = context;
		this.title = title;
		this.okText = okText;
		this.cancelText = cancelText;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_selection_three);
		// If either step throws, the error goes to ExceptionUtil. Any listener not yet attached
		// stays unattached, so the dialog still appears but that button does nothing.
		try{
			setViews();
			setListener();
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
		
	}

	private void setViews() {
		tvDialogSelectionThreeTitle = (TextView) findViewById(R.id.tv_dialogSelection_threeTitle);
		tvDialogSelectionThreeOk = (TextView) findViewById(R.id.tv_dialogSelection_threeOk);
		tvDialogSelectionThreeCancel = (TextView) findViewById(R.id.tv_dialogSelection_threeCancel);
		
		// TextUtils.isEmpty treats null and an empty string alike, so a missing string keeps
		// whatever text the layout itself defines.
		if(!TextUtils.isEmpty(title)){
			tvDialogSelectionThreeTitle.setText(title);
		}
		
		if(!TextUtils.isEmpty(okText)){
			tvDialogSelectionThreeOk.setText(okText);
		}
		
		if(!TextUtils.isEmpty(cancelText)){
			tvDialogSelectionThreeCancel.setText(cancelText);
		}
		
	}

	private void setListener() {
		tvDialogSelectionThreeOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// Both listeners are optional, and the argument passed to them is always null.
				if(mOnConfirmListener!=null){
					mOnConfirmListener.onConfirm(null);
				}
			}
		});
		
		tvDialogSelectionThreeCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(mOnCancleListener!=null){				
					mOnCancleListener.onCancle(null);
				}
			}
		});
		
	}
	public void setOnConfirmListener(OnConfirmListener mOnConfirmListener) {
		this.mOnConfirmListener = mOnConfirmListener;
	}
	
	public void setOnCancleListener(OnCancleListener mOnCancleListener) {
		this.mOnCancleListener = mOnCancleListener;
	}
	@Override
	@SuppressLint("NewApi")
	public void show() {
		  
		WindowManager wm =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);  
		Point size = new Point(); 
		wm.getDefaultDisplay().getSize(size);  
		super.show();
		// Multiplying before dividing keeps integer division from truncating 9/10 to zero. A
		// 1080-pixel-wide display gives 1080*9/10 = 972 pixels, and the height wraps the content.
		getWindow().setLayout(size.x*9/10, LayoutParams.WRAP_CONTENT); 
	}

}
