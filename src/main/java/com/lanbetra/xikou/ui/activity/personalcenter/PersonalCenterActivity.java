package com.lanbetra.xikou.ui.activity.personalcenter;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanbetra.xikou.ui.activity.BaseActivity;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends BaseActivity {
	/** 拍照保存的目录 */
	public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xikou";
	/** 头像 */
	public static Bitmap head_static;
	/** 未读消息数 */
	public static int msg_not_read_nums;
}
