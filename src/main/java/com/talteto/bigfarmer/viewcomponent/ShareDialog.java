/*
 * Shows a dialog with two tappable rows, each with an icon and a label supplied through the
 * constructor. onCreate inflates the share layout, fills the rows in setViews and then wires them
 * in setListener. Tapping a row dismisses the dialog and then calls the matching optional
 * callback, which takes no arguments. show widens the window to eight tenths of the display width.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ExceptionUtil;

public class ShareDialog extends BaseDialog{
	
	private Context context;
	private String topText,bottomText;
	/**
	 * Drawable resource ids for the two rows. setViews applies them unconditionally, and it sets
	 * the two texts without the empty check the other dialogs use.
	 */
	private int topImageRes,bottomImageRes;
	private RelativeLayout rlShareTop,rlShareBottom;
	private ImageView ivShareTop,ivShareBottom;
	private TextView tvShareTop,tvShareBottom;
	/**
	 * These fields are public, so callers can assign them directly instead of through the setters.
	 * Either way works, because each click handler reads the field only when it fires.
	 */
	public OnTopRelalayout onTopRelalayout;
	public OnBottomRelalayout onBottomRelalayout;
	
	public ShareDialog(Context context,String topText,int topImageRes,String bottomText,int bottomImageRes) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.context = context;
		this.topText = topText;
		this.topImageRes = topImageRes;
		this.bottomText = bottomText;
		this.bottomImageRes = bottomImageRes;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_share);
		try{
			setViews();
			setListener();
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
		
	}

	private void setViews() {
		rlShareTop = (RelativeLayout) findViewById(R.id.rl_dialogShareTop);
		rlShareBottom = (RelativeLayout) findViewById(R.id.rl_dialogShareBottom);
		ivShareTop = (ImageView) findViewById(R.id.iv_dialogShareTop);
		ivShareBottom = (ImageView) findViewById(R.id.iv_dialogShareBottom);
		tvShareTop = (TextView) findViewById(R.id.tv_dialogShareTop);
		tvShareBottom = (TextView) findViewById(R.id.tv_dialogShareBottom);
		ivShareTop.setImageResource(topImageRes);
		ivShareBottom.setImageResource(bottomImageRes);
		tvShareTop.setText(topText);
		tvShareBottom.setText(bottomText);
		
		
		
	}

	private void setListener() {
		// The listener sits on the whole row, so a tap anywhere on it, not only on the icon or
		// label, triggers it.
		rlShareTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(onTopRelalayout!=null){				
					onTopRelalayout.onTopClick();
				}
			}
		});
		
		rlShareBottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(onBottomRelalayout!=null){				
					onBottomRelalayout.onBottomClick();
				}
			}
		});
		
	}
	public void setOnTopRelalayout(OnTopRelalayout onTopRelalayout) {
		this.onTopRelalayout = onTopRelalayout;
	}
	
	public void setOnBottomRelalayout(OnBottomRelalayout onBottomRelalayout) {
		this.onBottomRelalayout = onBottomRelalayout;
	}

	@Override
	@SuppressLint("NewApi")
	public void show() {
		  
		WindowManager wm =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);  
		Point size = new Point(); 
		wm.getDefaultDisplay().getSize(size);  
		super.show();
		// A 1080-pixel display gives 1080*8/10 = 864 pixels. Multiplying first avoids integer 8/10
		// becoming zero.
		getWindow().setLayout(size.x*8/10, LayoutParams.WRAP_CONTENT); 
	}

}
