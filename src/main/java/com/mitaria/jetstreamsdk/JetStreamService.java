/*
 * Runs queued video jobs on the IntentService worker thread. Each intent names a source path, a
 * destination path, a status code and a compression flag. onHandleIntent stores the status code in
 * a field, may call compressVideo, then posts whichever file remains as a multipart upload. It
 * reports the outcome through the static JetStream listeners and database helper. compressVideo
 * re-encodes with FFmpeg only when at least two source properties exceed the caps held in the
 * fields, deletes whichever file will not be uploaded, and its boolean result picks the path that
 * the upload step sends.
 */
package com.mitaria.jetstreamsdk;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.json.JSONObject;

public class JetStreamService extends IntentService {
    /**
     * Upper limits applied one property at a time in compressVideo: a source value above its cap
     * is replaced by the cap, and a value at or below it is copied unchanged.
     */
    private int mVideoFrameRate = 25;
    private int mVideoBitrate = 1000000;
    private int mAudioBitrate = 64000;
    private int mVideoHeight = 406;
    private int mVideoWidth = 720;

    /**
     * Set from the intent's STATUS_CODE extra (0 if missing) at the start of each onHandleIntent
     * and read by compressVideo, so it must be assigned before compression runs; IntentService
     * handles one intent at a time, so one field serves each job.
     */
    long statusCode;

    /**
     * The name passed to the superclass labels the worker thread.
     */
    public JetStreamService() {
        super("com.mitaria.jetstreamsdk.JetStreamService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns true only when the video was re-encoded to destPath. Returns false both when
     * re-encoding was not worth doing and when it failed, and in every false case the source file
     * is the one left for upload.
     */
    private boolean compressVideo(String srcPath, String destPath) {
        FFmpegFrameGrabber grabber = null;
        FFmpegFrameRecorder recorder = null;

        try {
            int compressionCount = 0;
            Frame frame = null;

            grabber = new FFmpegFrameGrabber(srcPath);
            grabber.start();


            // The recorder starts with the source dimensions and channel count; the setters below
            // then replace width and height.
            recorder = new FFmpegFrameRecorder(destPath, grabber.getImageWidth(),
                    grabber.getImageHeight(), grabber.getAudioChannels());
            // H.264 video
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            // AAC audio
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);

            // Each exceeded cap adds one to compressionCount. Example: a 1280x720, 30 fps source
            // with 800 kbps video and 128 kbps audio exceeds height, width, frame rate and audio
            // bitrate, so the count reaches 4 and the output becomes 720x406 at 25 fps. A 640x360
            // source whose only excess is 128 kbps audio reaches 1 and is left alone.
            if (mVideoHeight < grabber.getImageHeight()) {
                compressionCount++;
                recorder.setImageHeight(mVideoHeight);
            }
            else
                recorder.setImageHeight(grabber.getImageHeight());

            if (mVideoWidth < grabber.getImageWidth()) {
                compressionCount++;
                recorder.setImageWidth(mVideoWidth);
            }
            else
                recorder.setImageWidth(grabber.getImageWidth());


            if (mVideoFrameRate < grabber.getFrameRate()) {
                compressionCount++;
                recorder.setFrameRate(mVideoFrameRate);
            }
            else
                recorder.setFrameRate(grabber.getFrameRate());

            if (mVideoBitrate < grabber.getVideoBitrate()) {
                compressionCount++;
                recorder.setVideoBitrate(mVideoBitrate);
            }
            else
                recorder.setVideoBitrate(grabber.getVideoBitrate());

            if (mAudioBitrate < grabber.getAudioBitrate()) {
                compressionCount++;
                recorder.setAudioBitrate(mAudioBitrate);
            }
            else
                recorder.setAudioBitrate(grabber.getAudioBitrate());

            // Rotation is read separately through Android's retriever, which offers the rotation
            // key only from API 17, and is copied to the output's display rotation; the retriever
            // is released before any encoding starts.
            MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
            metaDataRetriever.setDataSource(srcPath);

            String rotation = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rotation = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            }
            metaDataRetriever.release();

            if (rotation != null)
                recorder.setDisplayRotation(Double.parseDouble(rotation));

            // Planar float samples, the layout the AAC encoder takes.
            recorder.setSampleFormat(avutil.AV_SAMPLE_FMT_FLTP);

            // More than one exceeded cap is required to re-encode; with zero or one, the source is
            // kept and the recorder is never started.
            if (compressionCount > 1) {
                recorder.start();
                // Copies every decoded frame, video and audio alike, until grabFrame returns null
                // at end of stream; a failing frame is logged and rethrown to the outer catch.
                while (true) {

                    try {
                        frame = grabber.grabFrame();
                        if (frame == null) {
                            break;
                        }

                        recorder.record( frame );

                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                }

                recorder.stop();
                recorder.release();
                grabber.stop();
                grabber.release();


                // The database row now points at the compressed file and the source is deleted, so
                // after success only destPath remains.
                JetStream.dbHelper.updateVideoProgress(new VideoBean(statusCode, destPath, Utils.STATUS_COMPRESSION_SUCCESS, Utils.ORIGINAL_SOURCE_VIDEO_PATH));
                new File(srcPath).delete();
                return true;
            }
            else {
                grabber.stop();
                grabber.release();

                // Without re-encoding, the row keeps srcPath and any file at destPath is removed;
                // returning false makes onHandleIntent upload the source.
                JetStream.dbHelper.updateVideoProgress(new VideoBean(statusCode, srcPath, Utils.STATUS_COMPRESSION_SUCCESS, Utils.ORIGINAL_SOURCE_VIDEO_PATH));
                new File(destPath).delete();
                return false;
            }

        } catch (Exception e) {
            // Release errors are swallowed so the failure report below still runs; the false
            // result sends the untouched source to upload.
            try {
                if (recorder != null)
                    recorder.release();
                if (grabber != null)
                    grabber.release();
            } catch (Exception releaseError) {
            }

            JetStream.errorListener.onFailure(Utils.JETSTREAM_EXCEPTION_COMPRESSION_FAILED, statusCode, Utils.ORIGINAL_SOURCE_VIDEO_PATH);
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when compression is not requested, is skipped or fails, which selects the
        // source file for upload.
        boolean isCompressionSuccess = false;

        //getting arguments which are passed from background service
        String sourceFilePath = intent.getStringExtra(Utils.SOURCE_VIDEO_FILE);
        String destinationFilePath = intent.getStringExtra(Utils.DESTINATION_VIDEO_PATH);
        statusCode = intent.getLongExtra(Utils.STATUS_CODE,0);

        // Any exception in this block, including a missing COMPRESSION_REQUIRED extra or an
        // unparsable reply, is reported once as JETSTREAM_EXCEPTION_OTHER.
        try {
            // Compress only when requested and not on API 23
            if (intent.getStringExtra(Utils.COMPRESSION_REQUIRED).equals(Utils.COMPRESSION_REQUIRED_YES) && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                isCompressionSuccess = compressVideo(sourceFilePath, destinationFilePath);
            }


            //now upload the video to server
            if (Connectivity.isConnected(getApplicationContext())) {
                HttpClient httpclient = new DefaultHttpClient();
                // A jetstream.upload_url system property, when set, overrides
                // Utils.VIDEO_UPLOAD_URL.
                HttpPost httppost = new HttpPost(System.getProperty("jetstream.upload_url", Utils.VIDEO_UPLOAD_URL));


                // The progress callback is empty, so transferred byte counts are ignored.
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                            }
                        });
                File file;
                HttpResponse response = null;
                if (isCompressionSuccess) {
                    file = new File(destinationFilePath);
                }

                else {
                    file = new File(sourceFilePath);
                }
                // Sends the file plus the key, secret and package name taken from the intent, the
                // size string from JetStream.fileSizeInMBStr, and the platform tag.
                entity.addPart(Utils.VIDEO, new FileBody(file));
                entity.addPart(Utils.KEY, new StringBody(intent.getStringExtra(Utils.KEY)));
                entity.addPart(Utils.SECRET, new StringBody(intent.getStringExtra(Utils.SECRET)));
                entity.addPart(Utils.VIDEO_SIZE, new StringBody(JetStream.fileSizeInMBStr));
                entity.addPart(Utils.PLATFORM, new StringBody(Utils.PLATFORM_ANDROID));
                entity.addPart(Utils.PACKAGE_NAME, new StringBody(intent.getStringExtra(Utils.PACKAGE_NAME)));

                httppost.setEntity(entity);
                response = httpclient.execute(httppost);

                // The reply is joined line by line without separators before parsing, and the
                // connection manager is shut down only after the whole reply has been read.
                InputStream ips = response.getEntity().getContent();
                BufferedReader buf = new BufferedReader(new InputStreamReader(ips));
                StringBuilder sb = new StringBuilder();
                String s;
                while (true) {
                    s = buf.readLine();
                    if (s == null)
                        break;

                    sb.append(s);
                }
                httpclient.getConnectionManager().shutdown();

                // An empty body counts as an unknown failure.
                if (sb.toString().length() == 0) {
                    JetStream.errorListener.onFailure(Utils.JETSTREAM_EXCEPTION_OTHER, statusCode, Utils.ORIGINAL_SOURCE_VIDEO_PATH);
                }
                else {
                    // TxnId and ContentId are read only for an "In-Process" status; a missing key
                    // throws into the catch.
                    JSONObject successResponse = new JSONObject(sb.toString());
                    String successValue = successResponse.getString("Status");

                    // "In-Process" means the server accepted the upload: the local file is deleted
                    // and the row for the uploaded path is removed before the success listener
                    // fires.
                    if (successValue.equals("In-Process")) {
                        // Delete the uploaded file
                        file.delete();


                        if (isCompressionSuccess) {
                            JetStream.dbHelper.deleteVideoFromDb(new VideoBean( statusCode, destinationFilePath, Utils.STATUS_UPLOAD_SUCCESS, Utils.ORIGINAL_SOURCE_VIDEO_PATH));
                        }
                        else {
                            JetStream.dbHelper.deleteVideoFromDb(new VideoBean( statusCode, sourceFilePath, Utils.STATUS_UPLOAD_SUCCESS, Utils.ORIGINAL_SOURCE_VIDEO_PATH));
                        }

                        JetStream.successlistener.onSuccess(successValue, successResponse.getString("TxnId"), successResponse.getString("ContentId"), Utils.ORIGINAL_SOURCE_VIDEO_PATH);
                    } else if (successValue.equals("Failed")) {
                        JetStream.errorListener.onFailure(Utils.JETSTREAM_EXCEPTION_FILE_UPLOAD_FAILED, statusCode, Utils.ORIGINAL_SOURCE_VIDEO_PATH);
                    } else {
                        JetStream.errorListener.onFailure(Utils.JETSTREAM_EXCEPTION_OTHER, statusCode, Utils.ORIGINAL_SOURCE_VIDEO_PATH);
                    }
                }
            } else {
                // With no connection nothing is sent, and the file left after compression,
                // together with its row, stays in place.
                JetStream.errorListener.onFailure(Utils.JETSTREAM_EXCEPTION_INTERNET_CONNECTION_FAILED, statusCode, Utils.ORIGINAL_SOURCE_VIDEO_PATH);
            }
        } catch (Exception e) {
            JetStream.errorListener.onFailure(Utils.JETSTREAM_EXCEPTION_OTHER, statusCode, Utils.ORIGINAL_SOURCE_VIDEO_PATH);
        }
    }
}
