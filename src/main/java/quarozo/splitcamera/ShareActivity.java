package quarozo.splitcamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the picture just saved (Glob.capturedBitmap, written at Glob.url) and shares it. Done
 * hands RESULT_OK back so the mode that opened this screen closes too; back returns to the mode.
 */
public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ((ImageView) findViewById(R.id.iv_image)).setImageBitmap(Glob.capturedBitmap);
        findViewById(R.id.iv_Back).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back:
                finish();
                break;
            case R.id.iv_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(Glob.url));
                // The chooser is started without a request code, so sharing never closes this
                // screen.
                startActivity(Intent.createChooser(share, "Share"));
                break;
            case R.id.iv_done:
                // Only this OK makes the opener finish; back leaves the result at RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
