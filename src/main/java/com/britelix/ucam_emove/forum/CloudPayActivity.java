/*
 * Renders the intent's code_url extra as a 512-by-512 QR code bitmap under a custom title bar
 * whose menu is hidden and whose back button acts like the system back. If encoding fails the
 * screen closes itself at once.
 */
package com.britelix.ucam_emove.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_emove.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows a NATIVE WeChat order's code_url as a QR code to scan with WeChat.
 */
public class CloudPayActivity extends Activity {

    private static final int QR_SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A custom title must be requested before the content is set, and its layout can be filled
        // in only after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_pay);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.cloud_pay_scan);
        // INVISIBLE hides the menu but keeps its space in the title bar.
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        findViewById(R.id.app_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            BitMatrix matrix = new QRCodeWriter().encode(getIntent().getStringExtra("code_url"),
                    BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    // Each matrix cell becomes one pixel in row-major order: pixel (x, y) lands at
                    // index y * 512 + x, so (3, 2) goes to 1027.
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
            ((ImageView) findViewById(R.id.cloud_pay_qrcode)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            // An encoding failure closes the screen rather than leaving an empty image.
            finish();
        }
    }
}
