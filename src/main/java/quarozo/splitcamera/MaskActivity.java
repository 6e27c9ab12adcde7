package quarozo.splitcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Previews the blended split picture that CameraActivity wrote (extra "bitmappath"); save writes
 * it into Glob.Edit_Folder_name and opens ShareActivity.
 */
public class MaskActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Decoded once in onCreate and used both for display and for saving.
     */
    Bitmap blendedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mask);
        // decodeFile returns null for a missing or undecodable file; saving then fails inside the
        // try and shows the failure toast.
        blendedBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("bitmappath"));
        ((ImageView) findViewById(R.id.iv_image)).setImageBitmap(blendedBitmap);
        findViewById(R.id.iv_Back).setOnClickListener(this);
        findViewById(R.id.iv_save).setOnClickListener(this);
    }

    public boolean saveBitmap(Bitmap bitmap) {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/" + Glob.Edit_Folder_name);
        dir.mkdirs();
        // The name has one-second resolution, so two saves within the same second get the same
        // file name.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";
        File outFile = new File(dir, fileName);
        // ShareActivity parses this URL as the EXTRA_STREAM of its send intent.
        Glob.url = "file://" + outFile.getAbsolutePath();
        try (OutputStream outStream = new FileOutputStream(outFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.close();
            // The scan broadcast asks the media scanner to index the new file so gallery apps list
            // it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sorry Failed to save Image", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from sharing closes this activity and returns OK to CameraActivity.
        if (resultCode == RESULT_OK && requestCode == 11) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back:
                finish();
                break;
            case R.id.iv_save:
                // Set before saving because ShareActivity reads it to show the picture.
                Glob.capturedBitmap = blendedBitmap;
                if (saveBitmap(blendedBitmap)) {
                    startActivityForResult(new Intent(this, ShareActivity.class), 11);
                }
                break;
        }
    }
}
