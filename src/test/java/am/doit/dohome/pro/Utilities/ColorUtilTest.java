/*
 * Renders the bulb icon into an 8×8 bitmap and compares the centre pixel, so a tint is judged by
 * what is drawn. A red DrawableTint must draw red there, and a fresh load afterwards must still
 * draw as the plain one did.
 */
package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertEquals;

import am.doit.dohome.pro.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintColoursTheIconButNotOtherCopiesOfIt() {
        int plain = render(icon());

        assertEquals(Color.RED, render(ColorUtil.DrawableTint(icon(), Color.RED)));
        // icons loaded from the same resource share state; the tint must stay on its own copy
        assertEquals(plain, render(icon()));
    }

    private static Drawable icon() {
        return ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.bulb_icon);
    }

    private static int render(Drawable d) {
        // Pixel (4, 4) is the centre of the 8×8 canvas; setBounds is needed because a drawable
        // with empty bounds draws nothing.
        Bitmap out = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 8, 8);
        d.draw(new Canvas(out));
        return out.getPixel(4, 4);
    }
}
