/*
 * Returns a thumbnail Bitmap for a media item identified by a content URI. get reads the item's
 * _id and mime_type, then sends JPEG items to the image path and MP4 or 3GPP items to the video
 * path. Each path first finds the stored thumbnail row for that media id in the MediaStore
 * thumbnail table and deletes it. It then requests a MINI_KIND thumbnail through MediaStore
 * getThumbnail. The ContentResolver and decode options are fixed at construction and shared by
 * every call.
 */
package com.renvetro.cam_coach_v1.platform.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * メディアサムネイル取得クラス
 * 外部ストレージ内のメディアファイルを対象にサムネイルを取得する
 */
public class MediaThumbnail {
/// ---------------------------------------------------------------------------
//  定数定義
/// ---------------------------------------------------------------------------
    private static final String TAG = "EVERIO MediaThumbnail";
    private static final boolean D = false;

/// ---------------------------------------------------------------------------
//  フィールド変数
/// ---------------------------------------------------------------------------
    private final ContentResolver contentResolver;
    /**
     * This one Options object, with no downsampling, is passed to every getThumbnail call in both
     * the image and the video path.
     */
    private final BitmapFactory.Options opt;
    private static final String MEDIA_ID = "_id";
    private static final String MEDIA_MIME_TYPE = "mime_type";
    /**
     * Columns in the thumbnail tables that hold the id of the source image or video, used to find
     * the thumbnail row belonging to a media item.
     */
    private static final String IMAGE_ID = "image_id";
    private static final String VIDEO_ID = "video_id";
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_MP4 = "video/mp4";
    private static final String MIME_TYPE_3GPP = "video/3gpp";

    /**
     * Only the id and MIME type are needed from the queried item; these two names are looked up by
     * column index below.
     */
    private static final String[] PROJECTION = new String[] {
            MEDIA_ID,
            MEDIA_MIME_TYPE
    };

    private static final Uri IMAGES_EXTERNAL_URI =
            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_EXTERNAL_URI =
            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

/// ---------------------------------------------------------------------------
// コンストラクタ/デストラクタ
/// ---------------------------------------------------------------------------
    /**
     * コンストラクタ
     * @param context サムネイル取得に使用するコンテキスト
     */
    public MediaThumbnail(Context context) {
        // A null context is accepted; the resolver is then null and get returns null for every
        // URI.
        if(context != null){
            this.contentResolver = context.getContentResolver();
        }else{
            this.contentResolver = null;
        }

        this.opt = new BitmapFactory.Options();
        // 縮小率なし
        this.opt.inSampleSize = 1;

    }

/// ---------------------------------------------------------------------------
// メソッド
/// ---------------------------------------------------------------------------

    /**
     * メディアファイルにアクセスしてサムネイルを取得する
     * @param uri サムネイル取得対象のメディアファイルパス
     * @return サムネイル取得成功の場合は保存済みサムネイル(またはnull)
     */
    public Bitmap get(Uri uri) {
        Bitmap ret = null;

        String mimeType = null;
        if(uri != null && this.contentResolver != null) {
            // The URI must resolve to a row exposing _id and mime_type columns; only the first row
            // is read.
            Cursor c = this.contentResolver.query(uri, PROJECTION, null, null, null);
            if(c != null && true == c.moveToFirst()) {
                // If the _id column is absent the id stays -1, and the thumbnail lookup and
                // request below run with -1.
                long mediaId = -1;
                int column = c.getColumnIndex(MEDIA_ID);
                if(column > -1){
                    mediaId = c.getLong(column);
                }
                column = c.getColumnIndex(MEDIA_MIME_TYPE);
                if(column > -1){
                    mimeType = c.getString(column);

                }

                // MIME types are compared exactly, so for example image/png or video/webm give
                // null; 3GPP shares the MP4 video path.
                if(mimeType != null){
                    if(true == MIME_TYPE_JPEG.equals(mimeType)){
                        // 静止画像サムネイル生成
                        ret = makeImageThumbnail(mediaId);

                    }else if(true == MIME_TYPE_MP4.equals(mimeType)){
                        // 動画サムネイル生成
                        ret = makeVideoThumbnail(mediaId);

                    }else if(true == MIME_TYPE_3GPP.equals(mimeType)){
                        // 動画サムネイル生成
                        ret = makeVideoThumbnail(mediaId);

                    }else{
                        ret = null;
                    }
                }
            }
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * 静止画サムネイル生成
     * いったんDBから対象のエントリを削除してサムネイル生成を行う
     * @param id サムネイル取得対象メディアファイルID
     * @return サムネイル取得成功の場合は保存済みサムネイル(またはnull)
     */
    private Bitmap makeImageThumbnail(long id){
        Bitmap bitmap;

        // 事前にサムネイルDBのエントリを削除
        String selection = IMAGE_ID + "=" + id;
        Cursor thumb = this.contentResolver.query(IMAGES_EXTERNAL_URI,
                null,
                selection,
                null,
                null);
        // Only the first matching thumbnail row is deleted, by its own _id rather than by
        // image_id.
        if(thumb != null && true == thumb.moveToFirst()) {
            int column = thumb.getColumnIndex(MEDIA_ID);
            if(column > -1){
                String mediaId = thumb.getString(column);
                if(mediaId != null){
                    this.contentResolver.delete(
                            IMAGES_EXTERNAL_URI,
                            MEDIA_ID + "=?",
                            new String[] {mediaId});
                }
            }

        }
        if (thumb != null) {
            thumb.close();
        }

        // サムネイル作成
        bitmap = MediaStore.Images.Thumbnails.getThumbnail(this.contentResolver,
                id,
                MediaStore.Images.Thumbnails.MINI_KIND,
                opt);

        return bitmap;
    }

    /**
     * 動画サムネイル生成
     * いったんDBから対象のエントリを削除してサムネイル生成を行う
     * @param id サムネイル取得対象メディアファイルID
     * @return サムネイル取得成功の場合は保存済みサムネイル(またはnull)
     */
    private Bitmap makeVideoThumbnail(long id){
        Bitmap bitmap;

        // 事前にサムネイルDBのエントリを削除
        String selection = VIDEO_ID + "=" + id;
        Cursor thumb = this.contentResolver.query(VIDEO_EXTERNAL_URI,
                null,
                selection,
                null,
                null);
        if(thumb != null && true == thumb.moveToFirst()) {
            int column = thumb.getColumnIndex(MEDIA_ID);
            if(column > -1){
                String mediaId = thumb.getString(column);
                if(mediaId != null){
                    this.contentResolver.delete(
                            VIDEO_EXTERNAL_URI,
                            MEDIA_ID + "=?",
                            new String[] {mediaId});
                }
            }

        }
        if (thumb != null) {
            thumb.close();
        }

        // サムネイル作成
        bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.contentResolver,
                id,
                MediaStore.Video.Thumbnails.MINI_KIND,
                opt);

        return bitmap;
    }
}
