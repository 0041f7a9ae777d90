/*
 * Hands the three image steps (camera, gallery, crop) to other apps and reads the images they
 * return. takePicture, openPic and cropImageUri only build an Intent and start it for a result, so
 * each outcome arrives later in the calling Activity's onActivityResult under the given
 * requestCode. getBitmapFromUri and getPath then turn a returned Uri into a Bitmap or a filesystem
 * path. getPath hands its media-store lookups to getDataColumn.
 */
package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * 拍照、相册、裁剪：都交给系统的相机、图库和裁剪界面，结果回到调用者的 onActivityResult。
 */
public class PhotoUtils {

    /**
     * 拍照，照片写到 imageUri
     */
    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags allow the camera app to write the photo into imageUri when it is a
        // content Uri owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开相册
     */
    public static void openPic(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 裁剪图片，结果写到 desUri
     */
    public static void cropImageUri(Activity activity, Uri orgUri, Uri desUri, int aspectX, int aspectY,
                                    int width, int height, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(orgUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // outputX and outputY are the requested pixel size of the crop, while aspectX and aspectY
        // only fix the ratio of the crop frame, e.g. 1 and 1 for a square.
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
        // return-data false asks the crop screen to write its result to desUri instead of putting
        // the bitmap in the result Intent, so the caller reads desUri afterwards, for example
        // through getBitmapFromUri.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 读取 uri 的图片，读不到返回 null
     */
    public static Bitmap getBitmapFromUri(Uri uri, Context context) {
        // Any exception, such as a Uri that cannot be opened, gives null. decodeStream also
        // returns null when the bytes are not an image, so callers must check for null in both
        // cases.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * uri 转文件路径（file、媒体库、媒体文档）
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Media document Uris also use the content scheme, so this check has to come before the
        // generic content branch; their document id is turned into a row of the images table.
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // 例如 image:123
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            // For a document id of image:123 the part after the colon, 123, is appended to
            // MediaStore.Images.Media.EXTERNAL_CONTENT_URI, and that row is queried for its DATA
            // column.
            return getDataColumn(context, ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)));
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri);
        }
        return null;
    }

    /**
     * Queries only the DATA column and returns the first row's value, or null when the provider
     * gives no cursor or no rows; try-with-resources closes the cursor on every path.
     */
    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return null;
    }
}
