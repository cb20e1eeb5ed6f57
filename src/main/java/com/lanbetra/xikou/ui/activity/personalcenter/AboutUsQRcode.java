/*
 * Builds two QR code images when the screen opens and shows them in two image views. One encodes a
 * fixed download link. The other encodes a registration link that carries the user id returned by
 * DE.getUserId(). When PersonalCenterActivity.head_static is set, that image is embedded in the
 * registration code as an icon. Both codes are requested at size 350.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.annotation.ViewInject;
import com.lanbetra.xikou.utils.annotation.ViewInjectUtils;
import com.lanbetra.xikou.zxing.encoding.EncodingHandler;
import com.google.zxing.WriterException;
import com.torbebex.mobile.de.DE;

/**
 * @描述:二维码
 */
public class AboutUsQRcode extends BaseActivity {
    @ViewInject(values = R.id.iv_loadApp)
    private ImageView iv_loadApp;
    @ViewInject(values = R.id.iv_regist)
    private ImageView iv_regist;
    private String iv_loadApp_url = "http://m.app.example/download.html";
    /**
     * The user id is read once, when the activity instance is constructed, so the link uses
     * whatever id DE returns at that moment.
     */
    private String iv_regist_url = "http://m.app.example/index.php/Public/register.shtml?uid=" + DE.getUserId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aboutus);
        // This must run after setContentView so the annotated fields can find their views; before
        // it, both image fields are null.
        ViewInjectUtils.inject(this);
        try {
            // 下载
            Bitmap qroadAppBitmap = EncodingHandler.createQRCode(iv_loadApp_url, 350);
            iv_loadApp.setImageBitmap(qroadAppBitmap);

            // 注册，有头像时在二维码中嵌入头像
            Bitmap qregistBitmap;
            if (PersonalCenterActivity.head_static != null) {
                qregistBitmap = EncodingHandler.createQRCodeWithIcon(iv_regist_url, 350, PersonalCenterActivity.head_static);
            } else {
                qregistBitmap = EncodingHandler.createQRCode(iv_regist_url, 350);
            }
            // Only a non-null bitmap replaces the registration image; the download bitmap above is
            // set without this check.
            if (qregistBitmap != null) {
                iv_regist.setImageBitmap(qregistBitmap);
            }

        } catch (WriterException e) {
            // A WriterException from either encode skips every later step; if the download code
            // fails, neither image is set.
            e.printStackTrace();
        }
    }
}
