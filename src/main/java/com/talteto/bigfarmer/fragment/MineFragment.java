package com.talteto.bigfarmer.fragment;

import android.support.v4.app.Fragment;

/**
 * 个人中心标签页（FragmentTabHost 用）
 */
public class MineFragment extends Fragment {
}
