/*
 * Shows a titled dialog that lists three text choices and returns the chosen one as a string. The
 * constructor keeps the four texts. onCreate inflates the layout and runs setViews before
 * setListener, so the handlers find their views. Each choice dismisses the dialog and then passes
 * the text shown in that row to the single onClickDialog listener, which must be set before any
 * choice is tapped. show sizes the window to eight tenths of the display width.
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

public class SpinnerTextDialog extends BaseDialog{
	
	private Context context;
	private TextView tvDialogTitle,tvDialogText1,tvDialogText2,tvDialogText3;
	private String title,text1,text2,text3;
	public onClickDialog onclickDialog;

	public SpinnerTextDialog(Context context,String title,String text1,String text2,String text3) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.context = context;
		this.title = title;
		this.text1 = text1;
		this.text2 = text2;
		this.text3 = text3;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_spinner);
		try{
			setViews();
			setListener();
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
		
	}

	private void setViews() {
		tvDialogTitle = (TextView) findViewById(R.id.tv_dialog_spinnerTitle);
		tvDialogText1 = (TextView) findViewById(R.id.tv_dialog_spinnerText1);
		tvDialogText2 = (TextView) findViewById(R.id.tv_dialog_spinnerText2);
		tvDialogText3 = (TextView) findViewById(R.id.tv_dialog_spinnerText3);
		
		// Null or empty strings leave the layout's own text in place, and that default text is
		// what a tap on the row reports.
		if(!TextUtils.isEmpty(title)){
			tvDialogTitle.setText(title);
		}
		
		if(!TextUtils.isEmpty(text1)){
			tvDialogText1.setText(text1);
		}
		
		if(!TextUtils.isEmpty(text2)){
			tvDialogText2.setText(text2);
		}
		
		if(!TextUtils.isEmpty(text3)){
			tvDialogText3.setText(text3);
		}
		
	}

	private void setListener() {
		tvDialogText1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// The reported value is read from the view at click time rather than from text1,
				// so it matches what the user saw.
				onclickDialog.onDialogText(tvDialogText1.getText().toString());
			}
		});
		
		tvDialogText2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				onclickDialog.onDialogText(tvDialogText2.getText().toString());
			}
		});
		
		tvDialogText3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				onclickDialog.onDialogText(tvDialogText3.getText().toString());
			}
		});
		
	}
	
	@Override
	@SuppressLint("NewApi")
	public void show() {
		  
		WindowManager wm =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);  
		Point size = new Point(); 
		wm.getDefaultDisplay().getSize(size);  
		super.show();
		// A 720-pixel-wide display gives 720*8/10 = 576 pixels, with the height wrapping the
		// content.
		getWindow().setLayout(size.x*8/10, LayoutParams.WRAP_CONTENT); 
	}
	
	public void setOnclickDialog(onClickDialog onclickDialog) {
		this.onclickDialog = onclickDialog;
	}

	public interface onClickDialog{
		public void onDialogText(String text);
	}

}
