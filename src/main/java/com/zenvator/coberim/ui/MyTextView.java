/*
 * Draws the view's text by hand, one character at a time, wrapping to a new row at each newline or
 * when the space left is too small. The constructor reads size, color, padding and margins as
 * integer attributes and fixes the usable width once from the display width. onDraw then walks the
 * characters, tracking the row and the x offset, and finally resizes the view to the number of
 * rows drawn.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvator.coberim.R;

public class MyTextView extends TextView {
	private float textSize;
	private int textColor;
	private float paddingLeft, paddingRight;
	private float marginLeft, marginRight;
	private float textShowWidth;// 文字部分应该显示的宽度
	private Paint paint = new Paint();
	private String text;
	private final String namespace = "http://www.angellecho.com/";

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");
		// Read as an int with a default of 25. The same value is the Paint's text size and the row
		// height used in onDraw.
		textSize = attrs.getAttributeIntValue(namespace, "textSize", 25);
		textColor = attrs.getAttributeIntValue(namespace, "textColor", context.getResources().getColor(R.color.item_msg_detail_text_color));
		paddingLeft = attrs.getAttributeIntValue(namespace, "paddingLeft", 0);
		paddingRight = attrs.getAttributeIntValue(namespace, "paddingRight", 0);
		marginLeft = attrs.getAttributeIntValue(namespace, "marginLeft", 0);
		marginRight = attrs.getAttributeIntValue(namespace, "marginRight", 80);

		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setAntiAlias(true);
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		Activity activity = (Activity) context;
		// With the defaults on a 1080-pixel-wide display: 1080 - 0 - 0 - 0 - 4*80/3 = 973.33
		// pixels. The width is computed only here, so later display changes do not affect it.
		textShowWidth = (activity.getWindowManager().getDefaultDisplay()
				.getWidth()
				- paddingLeft - paddingRight - marginLeft - 4 * marginRight / 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each draw takes the live text from getText, replacing the attribute value read in the
		// constructor.
		text = getText().toString();
		int row = 0;
		if (text != null) {
			char[] textCharArray = text.toCharArray();
			float drawedWidth = 0;// 初始位置即左上角
			float charWidth = 0;// 每个文字的width
			for (int i = 0; i < textCharArray.length; i++) {
				// The newline character is measured too, but it is never drawn.
				charWidth = paint.measureText(textCharArray, i, 1);
				if (textCharArray[i] == 10) {// 如果遇到换行符，换行并且drawedWidth初始化
					row++;
					drawedWidth = 0;
				} else {
					// 如果TextView显示宽度已经不够了，换行并且drawedWidth初始化
					if ((textShowWidth - drawedWidth) < (2 * charWidth)) {
						row++;
						drawedWidth = 0;
					}
					// The y value is the text baseline. Row 0 sits at textSize, for example 25,
					// and row 2 at 75.
					canvas.drawText(textCharArray, i, 1, paddingLeft
							+ drawedWidth, textSize * (row + 1), paint);
					drawedWidth += charWidth;
				}
			}
			// Three rows at size 25 give a height of 3*25 + 5 = 80.
			setHeight((row + 1) * (int) textSize + 5);
		}
	}
}
