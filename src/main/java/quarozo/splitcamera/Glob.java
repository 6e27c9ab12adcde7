package quarozo.splitcamera;

import android.graphics.Bitmap;

/**
 * Static fields that keep the saved image, its paths and fixed app values for all screens to share
 * for the life of the process.
 */
public class Glob {
    /**
     * Set by FlowerActivity.shareCapture to the composed frame before the share screen starts.
     */
    public static Bitmap capturedBitmap;
    public static String DEVICE_ID = "";
    public static String filePath = "";
    public static String folderName = "";
    public static String url = "";
    /**
     * Name of the folder under external storage where saveBitmap writes images.
     */
    public static String Edit_Folder_name = "Split Camera";

    public static String app_name = "Split Camera";

    //URLs*********************************************************************************

    public static String app_link = "https://play.google.com/store/apps/details?id=quarozo.splitcamera&hl=en";
    public static String acc_link = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
    public static String privacy_link = "http://privacy.example/";
    /**
     * Fixed numeric app identifier, stored here for other classes to read.
     */
    public static int appID = 454;

    public static String GSM_link = "http://gcm.example/service/storeGCM/app";

}
