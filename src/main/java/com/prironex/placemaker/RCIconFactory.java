package com.prironex.placemaker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.prironex.placemaker.ui.stopDetails.ColorPickerFragment;

/**
 * Draws the stop icons of the list and the map: the stop number on a circle (or a square for any
 * other shape) filled with the stop's colour, about 40dp wide.
 */
public class RCIconFactory {

    private static final int ICON_SIZE_DP = 40;

    /**
     * The list row's icon for this stop, filled with the given colour (the stop's when null).
     */
    public static Drawable getListButtonImage(RCListItemInfo item, ImageButton button, Integer color) {
        int fill = color != null ? color : item.getColor();
        Bitmap bitmap = drawIcon(String.valueOf(item.stopOrder), fill, textColorFor(fill), item.shape, button);
        return new BitmapDrawable(button.getResources(), bitmap);
    }

    public static Bitmap getMapIconBitmap(RCListItemInfo item, View view) {
        int fill = item.getColor();
        return drawIcon(String.valueOf(item.stopOrder), fill, textColorFor(fill), item.shape, view);
    }

    public static Bitmap getGrayMapIconBitmap(int number, View view) {
        return drawIcon(String.valueOf(number), ColorPickerFragment.routerGray, Color.WHITE, RCListItemInfo.KEY_SHAPE_CIRCLE, view);
    }

    /**
     * Search results: a white circle with the number in the app's orange.
     */
    public static Bitmap getMapSearchIconBitmap(int number, View view) {
        return drawIcon(String.valueOf(number), Color.WHITE, ColorPickerFragment.placeMakerOrange, RCListItemInfo.KEY_SHAPE_CIRCLE, view);
    }

    /**
     * White text, except black on light colours such as white or yellow.
     */
    private static int textColorFor(int fill) {
        double luminance = 0.299 * Color.red(fill) + 0.587 * Color.green(fill) + 0.114 * Color.blue(fill);
        return luminance > 186 ? Color.BLACK : Color.WHITE;
    }

    private static Bitmap drawIcon(String text, int fill, int textColor, Long shape, View view) {
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        float density = resources.getDisplayMetrics().density;
        int size = Math.round(ICON_SIZE_DP * density);
        float border = Math.max(1f, density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        boolean circle = shape == null || shape == RCListItemInfo.KEY_SHAPE_CIRCLE;
        float half = size / 2f;
        if (circle) {
            canvas.drawCircle(half, half, half - border, paint);
        } else {
            canvas.drawRect(border, border, size - border, size - border, paint);
        }
        // A thin dark outline keeps light colours visible on a light background.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(Color.argb(96, 0, 0, 0));
        if (circle) {
            canvas.drawCircle(half, half, half - border, paint);
        } else {
            canvas.drawRect(border, border, size - border, size - border, paint);
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(size * (text.length() <= 2 ? 0.45f : 0.33f));
        float baseline = half - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, half, baseline, textPaint);
        return bitmap;
    }
}
