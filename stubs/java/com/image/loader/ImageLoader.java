/*
 * Stand-in for the image loader library (not served): with(ctx).load(x).posterOptions() or
 * defaultOptions(), then into(view), handed on to Glide.
 */
package com.image.loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public final class ImageLoader {

    private final Context context;
    private Object model;
    private RequestOptions options = new RequestOptions();

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(Object model) {
        this.model = model;
        return this;
    }

    /** Video posters: the first frame, cropped to the cell. */
    public ImageLoader posterOptions() {
        options = new RequestOptions().frame(0).centerCrop();
        return this;
    }

    public ImageLoader defaultOptions() {
        options = new RequestOptions().centerCrop();
        return this;
    }

    public void into(ImageView view) {
        Glide.with(context).load(model).apply(options).into(view);
    }
}
