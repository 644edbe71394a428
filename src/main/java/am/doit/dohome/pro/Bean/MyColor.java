/*
 * Holds red, green and blue ints, either set directly or split out of a packed colour int, and
 * renders them in three text forms.
 */
package am.doit.dohome.pro.Bean;

import android.graphics.Color;

import androidx.annotation.ColorInt;

public class MyColor {
    public int Red, Green, Blue;

    public MyColor(int pRed, int pGreen, int pBlue){
        Red = pRed;
        Green = pGreen;
        Blue = pBlue;
    }

    /**
     * Color.red, Color.green and Color.blue extract the 8-bit channels and alpha is dropped, so
     * 0xFF102030 gives Red 16, Green 32, Blue 48.
     */
    public MyColor(@ColorInt int pColorInt){
        Red = Color.red(pColorInt);
        Green = Color.green(pColorInt);
        Blue = Color.blue(pColorInt);
    }

    /**
     * The result starts with a space, for example " 16,32,48", unlike the two labelled forms
     * below.
     */
    @Override
    public String toString() {
        return " " + Red + "," + Green + "," + Blue;
    }

    public String toString1(){
        return "R=" + Red + ", G=" + Green + ", B=" + Blue;
    }

    public String toString2(){
        return "Red=" + Red + ", Green=" + Green + ", Blue=" + Blue;
    }
}
