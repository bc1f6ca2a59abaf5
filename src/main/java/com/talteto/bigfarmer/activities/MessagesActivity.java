/*
 * Shows three message lists under one radio tab group, putting one fragment at a time into the
 * fl_container frame. The three fragments are built once in onCreate and reused, so switching tabs
 * swaps the existing instances instead of creating new ones. The first tab is checked at the end
 * of onCreate so that the first list appears without a tap.
 */
package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.fragment.MessagesFromAskFragment;
import com.talteto.bigfarmer.fragment.MessagesFromLianmengFragment;
import com.talteto.bigfarmer.fragment.MessagesFromServiceFragment;

/**
 * 我的消息：系统消息、联盟消息、问答消息
 */
public class MessagesActivity extends BaseActivity {
    private RadioGroup mTabs;
    MessagesFromServiceFragment serviceFragment;
    MessagesFromLianmengFragment lianmengFragment;
    MessagesFromAskFragment askFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        ((TextView) findViewById(R.id.top_bar_title)).setText("我的消息");
        findViewById(R.id.top_bar_mine).setVisibility(View.GONE);
        ImageButton mBtnTopBack = (ImageButton) findViewById(R.id.top_bar_back);
        mBtnTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fields keep each fragment instance for the life of the activity, so a fragment that
        // replace took out of the container can be put back when its tab is checked again.
        serviceFragment = new MessagesFromServiceFragment();
        lianmengFragment = new MessagesFromLianmengFragment();
        askFragment = new MessagesFromAskFragment();
        mTabs = (RadioGroup) findViewById(R.id.tab_group);
        mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each check change gets a fresh transaction. A checked id other than rb1, rb2 or
                // rb3 commits an empty transaction and leaves the current list in place.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                switch (checkedId) {
                    case R.id.rb1:
                        transaction.replace(R.id.fl_container, serviceFragment);
                        break;
                    case R.id.rb2:
                        transaction.replace(R.id.fl_container, lianmengFragment);
                        break;
                    case R.id.rb3:
                        transaction.replace(R.id.fl_container, askFragment);
                        break;
                }
                // commitAllowingStateLoss does not throw if the activity state has already been
                // saved, but the change may then be lost when the activity is restored.
                transaction.commitAllowingStateLoss();
            }
        });
        // Comes after the listener is set. If rb1 is not already checked in the layout, this call
        // goes through the listener and puts serviceFragment in the container.
        mTabs.check(R.id.rb1);
    }
}
