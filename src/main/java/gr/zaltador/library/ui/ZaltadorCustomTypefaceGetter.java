/*
 * Maps a style name to an Ubuntu typeface loaded from the app's assets, keeping each one in a
 * static field so every font file is read once per process. getTypeface matches the names
 * case-insensitively and falls back to regular. The button, edit text and text view constructors
 * all use it to apply their typeface attribute.
 */
package gr.zaltador.library.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

/************************************************************
 *
 *     UTILITY CLASS FOR GETTING FONTS FOR ZALTADOR
 *                 ANDROID APPS
 *
 *          OUR DEFAULT FONT IS UBUNTU
 *
 ************************************************************/

public class ZaltadorCustomTypefaceGetter {

    /**
     * One cache per style, null until first requested, then shared by every caller. The context is
     * needed only for that first load.
     */
    static Typeface mRegularTF, mMediumTF, mLightTF, mBoldTF, mItalicTF,
            mLightItalicTF;

    //get requested typeface
    public static Typeface getTypeface (String type,Context context){
        // A null or empty type gives regular, and so does any unmatched name. For example, "BOLD"
        // gives bold, "LIGHTITALIC" gives light italic, and "semibold" gives regular.
        if(!TextUtils.isEmpty(type)){
        if (type.equalsIgnoreCase("bold")){
            return getTypefaceBold(context);
        }else if(type.equalsIgnoreCase("lightItalic")){
            return getTypefaceLightItalic(context);
        }else if(type.equalsIgnoreCase("medium")){
            return getTypefaceMedium(context);
        }else if (type.equalsIgnoreCase("italic")){
            return getTypefaceItalic(context);
        }else if (type.equalsIgnoreCase("light")){
            return getTypefaceLight(context);
        }else{
            return getTypefaceRegular(context);
        }
        }else{
            return getTypefaceRegular(context);
        }
    }

    /**
     * Every getter follows the same pattern. It creates the typeface from its asset path on the
     * first call and returns the cached instance after that.
     */
    public static Typeface getTypefaceBold(Context context) {
        if (null == mBoldTF)
            mBoldTF = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Ubuntu/Ubuntu/Ubuntu-Bold.ttf");
        return mBoldTF;
    }

    public static Typeface getTypefaceLightItalic(Context context) {
        if (null == mLightItalicTF)
            mLightItalicTF = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Ubuntu/Ubuntu/Ubuntu-LightItalic.ttf");
        return mLightItalicTF;
    }

    public static Typeface getTypefaceMedium(Context context) {
        if (null == mMediumTF)
            mMediumTF = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Ubuntu/Ubuntu/Ubuntu-Medium.ttf");
        return mMediumTF;
    }

    public static Typeface getTypefaceRegular(Context context) {
        if (null == mRegularTF)
            mRegularTF = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Ubuntu/Ubuntu/Ubuntu.ttf");
        return mRegularTF;
    }

    public static Typeface getTypefaceItalic(Context context) {
        if (null == mItalicTF)
            mItalicTF = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Ubuntu/Ubuntu/Ubuntu-Italic.ttf");
        return mItalicTF;
    }

    public static Typeface getTypefaceLight(Context context) {
        if (null == mLightTF)
            mLightTF = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Ubuntu/Ubuntu/Ubuntu-Light.ttf");
        return mLightTF;
    }
}
