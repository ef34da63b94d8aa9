package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated spinner made of six frames.
 */
public final class Spinner {
    /** Current frame. */
    private int frame = 0;
    /** Frame images. */
    private Image[] frames = new Image[6];

    /**
     * Initializes a new instance of the Spinner class.
     *
     * @param screenHeight Size selector for the spinner image.
     */
    public Spinner(int screenHeight) throws IOException {
        String filename = null;
        // The 0 selector and any unlisted value use the default strip, so an unknown size still
        // loads an image.
        if (screenHeight == 0)
            filename = "/resources/SpinnerArray.png";
        else if (screenHeight == 18)
            filename = "/resources/SpinnerArrayFooter18.png";
        else if (screenHeight == 22)
            filename = "/resources/SpinnerArrayFooter22.png";
        else if (screenHeight == 26)
            filename = "/resources/SpinnerArrayFooter26.png";
        else if (screenHeight == 31)
            filename = "/resources/Spinner31.png";
        else if (screenHeight == 40)
            filename = "/resources/Spinner40.png";
        else if (screenHeight == 50)
            filename = "/resources/Spinner50.png";
        else
            filename = "/resources/SpinnerArray.png";

        Image spinnerImg = Image.createImage(filename);

        // The strip is split into six equal frames side by side. Any width remainder from the
        // division is ignored.
        int spinnerFrameWidth = spinnerImg.getWidth() / 6;
        for (int i = 0; i < 6; ++i) {
            frames[i] = Image.createImage(spinnerImg,
                                          i * spinnerFrameWidth, 0,
                                          spinnerFrameWidth,
                                          spinnerImg.getHeight(),
                                          0);
        }
    }

    /**
     * Paints the next frame. Wraps around.
     *
     * @param g          Destination Graphics.
     * @param xPosition  Draw x coordinate.
     * @param yPosition  Draw y coordinate.
     * @param alignment  Alignment of the position relatively to the image.
     */
    public final void drawNextFrame(
            final Graphics g,
            final int xPosition,
            final int yPosition,
            final int alignment
    ) {
        // Increment frame and wrap around
        frame = (frame + 1) % 6;

        g.drawImage(frames[frame], xPosition, yPosition, alignment);
    }
}
