/*
 * The constructor stores the texts. onCreate, run by the first show, inflates the layout, fills
 * the text views and attaches the click handlers, reporting any failure through ExceptionUtil
 * instead of throwing. Each button dismisses the dialog and then calls its listener, if one is
 * set, with a null result. show() sets the window width once the dialog is up.
 */
package com.talteto.bigfarmer.viewcomponent;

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

/**
 * Confirm dialog with a title, a message and OK/cancel buttons. Null or empty strings keep the
 * text from the layout.
 */
public class SelectionDialog extends BaseDialog{
	
	/**
	 * Used only to report exceptions from onCreate.
	 */
	private Context context;
	private TextView tvDialogSelectionTitle,tvDialogSelectionMsg,tvDialogSelectionCancel,tvDialogSelectionOk;
	private String title,msg,okText,cancelText;
	private OnCancleListener mOnCancleListener;
	private OnConfirmListener mOnConfirmListener;

	public SelectionDialog(Context context,String title,String msg,String okText,String cancelText) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.context = context;
		this.title = title;
		this.msg = msg;
		this.okText = okText;
		this.cancelText = cancelText;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_selection);
		try{
			// setViews must run first, since setListener uses the text views it finds.
			setViews();
			setListener();
		}catch(Exception e){
			// After a failure the dialog still shows, keeping whatever texts and handlers were set
			// before the exception.
			ExceptionUtil.handleException(context, e);
		}
		
	}

	private void setViews() {
		tvDialogSelectionTitle = (TextView) findViewById(R.id.tv_dialogSelection_title);
		tvDialogSelectionMsg = (TextView) findViewById(R.id.tv_dialogSelection_msg);
		tvDialogSelectionOk = (TextView) findViewById(R.id.tv_dialogSelection_ok);
		tvDialogSelectionCancel = (TextView) findViewById(R.id.tv_dialogSelection_cancel);
		
		if(!TextUtils.isEmpty(title)){
			tvDialogSelectionTitle.setText(title);
		}
		
		if(!TextUtils.isEmpty(msg)){
			tvDialogSelectionMsg.setText(msg);
		}
		
		if(!TextUtils.isEmpty(okText)){
			tvDialogSelectionOk.setText(okText);
		}
		
		if(!TextUtils.isEmpty(cancelText)){
			tvDialogSelectionCancel.setText(cancelText);
		}
		
	}

	private void setListener() {
		tvDialogSelectionOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener field is read at click time, so a listener set after show is still
				// called.
				dismiss();
				if(mOnConfirmListener!=null){
					mOnConfirmListener.onConfirm(null);
				}
			}
		});
		
		tvDialogSelectionCancel.setOnClickListener(new View.OnClickListener() {
			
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
	public void show() {
		// The width is 90% of the display width, set after super.show() runs onCreate.
		WindowManager wm =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);  
		Point size = new Point(); 
		wm.getDefaultDisplay().getSize(size);  
		super.show();
		// The width is 90% in integer arithmetic, e.g. a 1080 px display gives 1080*9/10 = 972;
		// the height wraps the content.
		getWindow().setLayout(size.x*9/10, LayoutParams.WRAP_CONTENT); 
	}

}
