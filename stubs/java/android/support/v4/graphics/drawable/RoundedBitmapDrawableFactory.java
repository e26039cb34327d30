// Stand-in for the support library's RoundedBitmapDrawableFactory, which no registry serves here.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class RoundedBitmapDrawableFactory {

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        // res is ignored, so no density applies.
        return new RoundedBitmapDrawable(bitmap);
    }
}
