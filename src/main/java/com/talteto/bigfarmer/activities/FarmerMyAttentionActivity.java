/*
 * Reuses the MyQuestion web page screen with its own title and page address; the constructor
 * overwrites both fields after MyQuestion's field initialisers have run and before onCreate reads
 * them.
 */
package com.talteto.bigfarmer.activities;

import com.talteto.bigfarmer.utils.Constants;

/**我的关注：与我的提问同一种页面屏*/
public class FarmerMyAttentionActivity extends MyQuestion {

	public FarmerMyAttentionActivity() {
		title = "我的关注";
		page = Constants.HTML_MYATTENTION;
	}
}
