/*
 * Screen that shows a gateway check-code image and submits the code the user types. It reads a
 * CheckCodeDO from the launching intent and finishes at once if the object is missing or lacks an
 * image URL or check path. The image fetch and each check run on the send executor, and their
 * results return to the UI thread through runOnUiThread. A passed check closes the screen; a
 * refused one clears the field and enables submit again.
 */
package anet.channel.antibrush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import anet.channel.util.ThreadPoolExecutorFactory;

import com.jalronex.tank.uc.R;

/**
 * The check-code screen AntiAttack opens: shows the check-code image and sends the code the user
 * types through AntiAttack.parseCheckCodeValidateResult. A refused code may be typed again.
 */
public class CheckCodeValidateActivity extends Activity {

    private CheckCodeDO checkCodeDO;
    private ImageView imageView;
    private EditText input;
    private TextView tip;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cookie of a passed check is synced through CookieSyncManager, which needs its
        // instance made first.
        CookieSyncManager.createInstance(getApplicationContext());
        setContentView(R.layout.anet_checkcode_validate);
        imageView = (ImageView) findViewById(R.id.anet_checkcode_image);
        input = (EditText) findViewById(R.id.anet_checkcode_input);
        tip = (TextView) findViewById(R.id.anet_checkcode_tip);
        submit = (Button) findViewById(R.id.anet_checkcode_submit);

        checkCodeDO = (CheckCodeDO) getIntent().getSerializableExtra(AntiAttack.CHECK_CODE_DOMAIN_KEY);
        // Checked before loadImage, so a missing image URL never reaches the fetch.
        if (checkCodeDO == null || !checkCodeDO.isValid()) {
            finish();
            return;
        }
        loadImage();
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AntiAttack ends the check on an empty code; the screen takes it as a wrong one
                String code = input.getText().toString().trim();
                // The input is trimmed, so a code of only spaces counts as empty.
                if (code.length() == 0) {
                    tip.setText(R.string.anet_checkcode_wrong);
                } else {
                    validate(code);
                }
            }
        });
    }

    private void loadImage() {
        final String imageUrl = checkCodeDO.imageUrl;
        ThreadPoolExecutorFactory.getSendScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = AntiAttack.parseCheckCodeImageData(imageUrl);
                // A failed download, or bytes that decode to no bitmap, leave the image view
                // unchanged and show no message.
                final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private void validate(final String code) {
        // Submit stays disabled while a check is running, so a code is not sent twice. It is
        // enabled again only on refusal; on a pass the screen finishes.
        submit.setEnabled(false);
        tip.setText(R.string.anet_checkcode_checking);
        ThreadPoolExecutorFactory.getSendScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A blocking network call, which is why it runs off the UI thread.
                final boolean passed = AntiAttack.parseCheckCodeValidateResult(code, checkCodeDO);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (passed) {
                            finish();
                        } else {
                            tip.setText(R.string.anet_checkcode_wrong);
                            input.setText("");
                            submit.setEnabled(true);
                        }
                    }
                });
            }
        });
    }
}
