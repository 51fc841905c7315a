/*
 * All instances share one static Picasso, built on the first construction from the application
 * context; the class lock makes concurrent first constructions build it once.
 */
package app.core.image;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads images from urls into ImageViews in the background (Picasso).
 */
public class ImageLoader {

    private static Picasso picasso;

    public ImageLoader(Context context) {
        synchronized (ImageLoader.class) {
            if (picasso == null) {
                picasso = new Picasso.Builder(context.getApplicationContext()).build();
            }
        }
    }

    /**
     * picasso is always set here, because any instance has already run the constructor.
     */
    public void loadImage(String url, ImageView target) {
        picasso.load(url).into(target);
    }
}
