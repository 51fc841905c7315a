/*
 * Draws a board position from a FEN string onto an offscreen bitmap using a board view's drawing
 * methods, saves it as a file and offers it to other apps through a send intent. renderBoardImage
 * produces the file, and shareBoardImage wraps it in a content URI and a chooser. The view must
 * already be laid out, since its width and height size the bitmap.
 */
package com.dorvinex.common.util;

import app.core.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;


import app.board.PgnNotation;
import com.dorvinex.common.views.NewBaseBoardView;

import java.io.File;
import java.io.IOException;

/**
 * Utils to share an image of the board
 */
public class ShareUtils {
    private static final String TAG = "o";

    private static File renderBoardImage(Context context, String fen, NewBaseBoardView boardView, String fileName) {
        // RGB_565 has no alpha channel, so the image is fully opaque; a view with zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(boardView.getWidth(), boardView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        // If parsing the FEN gives null, drawing and saving are skipped and the method returns
        // null.
        byte[] boardArray = PgnNotation.parseSquareBits(fen);
        if (boardArray != null) {
            Log.d(TAG, "draw coord " + boardView.showCoordinates);
            boardView.drawBoard(canvas, boardArray, boardView.fontStyle);
            boardView.drawCoordinates(canvas);
            Bitmap resizedMap = app.image.util.BitmapUtils.scaleBitmap(bitmap, 640, true);

            try {
                // A failed save is caught and also ends in a null return.
                File imageFile = FileUtil.saveBitmap(resizedMap, context, fileName);
                Log.d(TAG, "Saving image, " + imageFile);
                return imageFile;
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static boolean shareBoardImage(Context context, String shareText, String fen, NewBaseBoardView boardView, String fileName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_puzzle_msg1));

        File imageFile = renderBoardImage(context, fen, boardView, fileName);
        Log.d(TAG, "image uri " + imageFile);
        if (imageFile != null) {
            // The authority is the package name plus ".provider" and must match a FileProvider the
            // app declares, or getUriForFile throws.
            Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.share_puzzle));
            context.startActivity(chooserIntent);
            return true;
        }
        // Returns false without starting any activity when no image file was made.
        return false;
    }
}
