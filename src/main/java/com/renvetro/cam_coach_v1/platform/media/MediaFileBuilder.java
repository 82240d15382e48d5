/*
 * Moves a temporarily saved JPEG or MP4 file into a fixed subdirectory of external storage under a
 * timestamped name, returning the new File or null. The single static method update picks the
 * directory, prefix and extension from the MIME type. It asks ExternalStorage whether storage is
 * writeable and for the directory and target File, formats the name, then renames the temporary
 * file onto it. Any failed step leaves the result null.
 */
package com.renvetro.cam_coach_v1.platform.media;

import com.renvetro.cam_coach_v1.platform.storage.ExternalStorage;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

/**
 * メディアファイル保存クラス
 * メディアファイル一時保存後に記録領域へ変更+リネームで永続化
 */
public class MediaFileBuilder {
/// ---------------------------------------------------------------------------
//  定数定義
/// ---------------------------------------------------------------------------
    private static final String TAG = "EVERIO MediaFileBuilder";
    private static final boolean D = false;

    private static final String PICTURE_DIR = "Pictures/JVC_IMG";
    private static final String PICTURE_PREFIX = "IMG";
    private static final String JPEG_EXTENSION = "jpg";
    private static final String MOVIE_DIR = "Movies/JVC_VID";
    private static final String MOVIE_PREFIX = "VID";
    private static final String MP4_EXTENSION = "mp4";

    /**
     * {0} is the prefix, {1} the current time as year-month-day_hour-minute-second, and {2} the
     * extension, so a JPEG gets a name of the form IMG_yyyyMMdd_HHmmss.jpg.
     */
    private static final String DATE_TEMPLATE =
            "{0}_{1,date,yyyyMMdd_HHmmss}.{2}";
    private static final String MIME_JPEG = "image/jpeg";
    private static final String MIME_MP4 = "video/mp4";


/// ---------------------------------------------------------------------------
// コンストラクタ/デストラクタ
/// ---------------------------------------------------------------------------

    /**
     * コンストラクタ.
     */
    private MediaFileBuilder() {
    }


/// ---------------------------------------------------------------------------
// メソッド
/// ---------------------------------------------------------------------------

    /**
     * ファイルを保存して結果を返します
     * @param tempFile 一時保存されたメディアファイル
     * @param mimeType メディアファイルのMIME Type
     * @return 永続保存されたファイルオブジェクト(永続保存失敗はnull)
     */
    public static File update(File tempFile, String mimeType){
        File ret = null;
        File directory = null;
        String directory_path = null;
        String file_prefix = null;
        String file_extension = null;

        // Matching is exact and case-sensitive; any other MIME type, or null, leaves
        // directory_path null, and update returns null without touching storage.
        if(mimeType != null){
            if(true == mimeType.equals(MIME_JPEG)){
                directory_path = PICTURE_DIR;
                file_prefix = PICTURE_PREFIX;
                file_extension = JPEG_EXTENSION;

            }else if(true == mimeType.equals(MIME_MP4)){
                directory_path = MOVIE_DIR;
                file_prefix = MOVIE_PREFIX;
                file_extension = MP4_EXTENSION;

            }else{
                directory_path = null;
                file_prefix = null;
                file_extension = null;
            }
        }
        if(directory_path != null
                && true == ExternalStorage.isWriteable()){
            directory = ExternalStorage.getDirectory(directory_path);
        }

        // The directory object is only a non-null check; the target file is looked up again from
        // directory_path and the filename.
        if(directory != null){
            Object[] args = {
                    file_prefix,
                    new Date(System.currentTimeMillis()),
                    file_extension
            };
            // The timestamp has one-second resolution, so two saves of the same type within one
            // second produce the same name, and the second is refused by the exists check below.
            String filename = MessageFormat.format(DATE_TEMPLATE, args);
            File saveFile;
            if(filename != null){
                // ファイル作成
                saveFile = ExternalStorage.getFile(directory_path, filename);
                // An existing file is never overwritten; a name clash makes update return null and
                // leaves tempFile where it was.
                if(saveFile != null && saveFile.exists() == false){
                    try{
                        // File.renameTo reports failure by returning false, for example when
                        // moving across filesystems, and that also yields null.
                        if(true == tempFile.renameTo(saveFile)){
                            ret = saveFile;
                        }
                    }catch(SecurityException ex){
                        // 例外でnull戻し
                    }
                }
            }
        }
        return ret;
    }

}
