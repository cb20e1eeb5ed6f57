package com.lanbetra.xikou.ui.activity.personalcenter;

import android.os.Environment;

import com.lanbetra.xikou.ui.activity.BaseActivity;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends BaseActivity {
	/** 拍照保存的目录 */
	public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xikou";
}
