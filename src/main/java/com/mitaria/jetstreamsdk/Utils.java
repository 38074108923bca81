/*
 * Holds the strings shared across the SDK: intent extra names, multipart field names, status tags
 * stored with each video row, and the "code : name" error strings passed to failure listeners. It
 * also has helpers that build a random name, locate the external storage folder and map a numeric
 * code to its error string.
 */
package com.mitaria.jetstreamsdk;

import android.os.Environment;

import java.io.File;
import java.util.Random;

public class Utils {


    public static final String SOURCE_VIDEO_FILE = "sourcefilepath";
    public static final String DESTINATION_VIDEO_PATH = "destinationfilepath";
    public static final String AUTH_URL = "http://api.videoservice.example/v1/validate.php";
    public static final String VIDEO_UPLOAD_URL = "http://203.0.113.7:88/api/v1/videoProcess.php";
    public static final String KEY = "key";
    public static final String SECRET = "secret";
    public static final String PACKAGE_NAME = "package_name";
    public static final String PLATFORM = "platform";
    public static final String PLATFORM_ANDROID = "android";
    public static final String VIDEO = "video";
    public static final String SERVER_RESPONSE_SUCCESS = "200";

    public static final String JETSTREAM_SDK = "JETSTREAM_SDK";

    /* Exceptions */

    public static final String JETSTREAM_EXCEPTION_LICENSE_EXPIRED = "201 : License_Expired";
    /**
     * Each error string starts with its numeric code, then " : " and a name; getErrorMessage maps
     * a parsed code back to some of these.
     */
    public static final String JETSTREAM_EXCEPTION_INVALID_ACCESS_KEY = "400 : Invalid_Access_Key";
    public static final String JETSTREAM_EXCEPTION_INVALID_SECRET_KEY = "401 : Invalid_Secret_Key";
    public static final String JETSTREAM_EXCEPTION_INVALID_PACKAGE_NAME = "402 : Invalid_Package_Name";
    public static final String JETSTREAM_EXCEPTION_FILE_UPLOAD_FAILED = "602 : File_Upload_Failed";
    public static final String JETSTREAM_EXCEPTION_VIDEO_FORMAT_INVALID = "406 : Invalid_Video_Format";
    public static final String JETSTREAM_EXCEPTION_COMPRESSION_FAILED = "407 : Compression_Failed";
    public static final String JETSTREAM_EXCEPTION_INTERNET_CONNECTION_FAILED = "408 : Check_Internet_Connection";
    public static final String JETSTREAM_EXCEPTION_OTHER = "409 : Other_Exception";
    public static final String JETSTREAM_EXCEPTION_EMPTY_PARAMETERS = "410 : Empty_Paramaters";
    public static final String JETSTREAM_EXCEPTION_FILE_SIZE_TOO_LARGE = "411 : File_Size_Too_Large";
    public static final String JETSTREAM_EXCEPTION_ACCESS_KEY_FOR_PLATFORM_NOT_MATCHING = "412 : Access_Key_For_Platform_Not_Matching";
    public static final String JETSTREAM_EXCEPTION_FILE_DOESNT_EXIST = "413 : File Doesn't Exist";
    public static final String JETSTREAM_EXCEPTION_INTERNAL_MEMORY_LOW = "414 : Internal Low Memory";

    public static final String VIDEO_SIZE = "video_size";

    /**
     * Status tags stored with a VideoBean to record how far a video has got; JetStreamService
     * writes the compression and upload tags.
     */
    public static final String STATUS_COPY_SUCCESS = "copy_sucess";
    public static final String STATUS_COMPRESSION_SUCCESS = "compression_sucess";
    protected static final String STATUS_UPLOAD_SUCCESS = "upload_sucess";

    /* DB */
    protected static final String STATUS_CODE = "status_code";
    protected static long statusCode;


    // to distinguish weather compression is needed or not for a particular video. This is passed as intent
    protected static final String COMPRESSION_REQUIRED = "compression_required";
    protected static final String COMPRESSION_REQUIRED_YES = "compression_required_yes";
    protected static final String COMPRESSION_REQUIRED_NO = "compression_required_no";

    /**
     * The literal value, not a file path, is passed as is by JetStreamService as the last argument
     * of every VideoBean and listener call.
     */
    protected static String ORIGINAL_SOURCE_VIDEO_PATH = "original_video_path";

    /**
     * Builds 10 characters, each drawn uniformly from the ten letters a to j, giving 10^10
     * possible strings; the result is also printed to standard output.
     */
    protected static String getRandomString() {
        char[] chars = "abcdefghij".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        int length = 10;
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        String output = sb.toString();
        System.out.println(output);
        return output;
    }

    /**
     * Returns the path of a JETSTREAM_SDK folder under external storage, creating it and any
     * missing parents first; the path is returned whether or not mkdirs succeeded.
     */
    protected static String getMediaStorageDirectory() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), JETSTREAM_SDK);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
        return mediaStorageDir.toString();
    }

    /**
     * Parses the code as a decimal int, so a non-numeric string throws NumberFormatException to
     * the caller. Only six codes have a case: "402" gives
     * JETSTREAM_EXCEPTION_INVALID_PACKAGE_NAME, while "406", "500" or any other number falls to
     * JETSTREAM_EXCEPTION_OTHER.
     */
    protected static String getErrorMessage(String errorCode) {
        int error = Integer.parseInt(errorCode);
        String msg;
        switch(error) {
            case 201:
                msg = JETSTREAM_EXCEPTION_LICENSE_EXPIRED;
                break;
            case 400:
                msg = JETSTREAM_EXCEPTION_INVALID_ACCESS_KEY;
                break;
            case 401:
                msg = JETSTREAM_EXCEPTION_INVALID_SECRET_KEY;
                break;
            case 402:
                msg = JETSTREAM_EXCEPTION_INVALID_PACKAGE_NAME;
                break;
            case 412:
                msg = JETSTREAM_EXCEPTION_ACCESS_KEY_FOR_PLATFORM_NOT_MATCHING;
                break;
            case 602:
                msg = JETSTREAM_EXCEPTION_FILE_UPLOAD_FAILED;
                break;
            default:
                msg = JETSTREAM_EXCEPTION_OTHER;
        }
        return msg;
    }
}
