/*
 * Sums each character's width in the given font to get a string's width in pixels.
 */
package unnamed;

import javax.microedition.lcdui.Font;

//测量 根据文本和字体 得出所占像素
public final class TextMeasure
{
  public static int measureWidth(String text, Font font)
  {
    int width = 0;
    for (int j = 0; j < text.length(); j++) {
      width += font.charWidth(text.charAt(j));
    }
    return width;
  }
}
