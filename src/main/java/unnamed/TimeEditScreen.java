/*
 * Lets the user edit an hour-and-minute time as four separate digits and sends the result back as
 * a reply line. handle parses the command's "H:M" argument into a Calendar and gives the rest of
 * the command to the parent. Key presses then move a cursor over digit positions 0..3 and change
 * the digit under it, either by stepping up or down or by typing a digit, and each change repaints
 * the screen. paintContent draws the digits and highlights the cursor position. onSelect or onBack
 * sends the reply. The time starts as null, so handle must run before any painting or key
 * handling.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * ActionScreen for editing time with number keys and cursor movement. The time
 * is shown like HH:MM.
 * 
 */
public final class TimeEditScreen extends ActionScreen {

    /** Says what HH:MM part is editable at the moment. */
    private int field = 0;

    /** Time that is being edited. */
    private Calendar time = null;

    /**
     * Creates a new TimeEditScreen.
     * 
     * @param connection Connection object to send responses to
     */
    public TimeEditScreen(final Session connection) {
        super(connection, "OK", "Cancel");
    }

    /** {@inheritDoc} */
    public final boolean handle(final AtCommandParser at) throws Exception {
        // The fourth argument holds the time and the third holds the title. Only the first colon
        // splits it, so "9:05" gives hour 9 and minute 5.
        final String value = at.getArg(3);
        final int colon = value.indexOf(':');
        if (colon == -1) {
            throw new Exception("Invalid command format");
        }
        final String hourText = value.substring(0, colon);
        final String minuteText = value.substring(colon + 1);
        // Calendar.getInstance starts from the current date and time, and only the hour and minute
        // are then replaced.
        time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourText));
        time.set(Calendar.MINUTE, Integer.parseInt(minuteText));
        setTitle(at.getArg(2));
        super.handle(at);
        return true;
    }

    /**
     * Increments the value at the given position. The field layout is HH:MM so
     * the range of positions is 0..3.
     * 
     * @param field Position in time to increment
     */
    private void stepUp(final int field) {
        // Each digit is stepped on its own, then the four digits are joined back together. For
        // 19:30 this gives h10=1, h1=9, m10=3, m1=0.
        final int min = time.get(Calendar.MINUTE);
        final int hour = time.get(Calendar.HOUR_OF_DAY);
        int h10 = hour / 10;
        int h1 = hour % 10;
        int m10 = min / 10;
        int m1 = min % 10;
        switch (field) {
        // The hour tens digit cycles 0, 1, 2, 0. Moving to 2 forces the ones digit down to 0 if it
        // is above 3, so 19:30 becomes 20:30 rather than 29:30.
        case 0:
            if (h10 >= 2) {
                h10 = 0;
            } else {
                ++h10;
            }
            if (h10 == 2 && h1 > 3) {
                h1 = 0;
            }
            break;
        // When the tens digit is 2, the ones digit wraps after 3 instead of 9, so 23 steps to 20.
        case 1:
            if (h10 == 2) {
                if (h1 >= 3) {
                    h1 = 0;
                } else {
                    ++h1;
                }
            } else {
                if (h1 >= 9) {
                    h1 = 0;
                } else {
                    ++h1;
                }
            }
            break;
        // The minute tens digit wraps after 5, so 50 steps to 00 and the minutes stay below 60.
        case 2:
            if (m10 >= 5) {
                m10 = 0;
            } else {
                ++m10;
            }
            break;
        case 3:
            if (m1 >= 9) {
                m1 = 0;
            } else {
                ++m1;
            }
            break;
        default:
            break;
        }
        int newMin = m10 * 10 + m1;
        int newHour = h10 * 10 + h1;
        // The joined values are clamped to 0..59 minutes and 0..23 hours before they are written
        // back.
        if (newMin < 0) {
            newMin = 0;
        }
        if (newMin > 59) {
            newMin = 59;
        }
        if (newHour < 0) {
            newHour = 0;
        }
        if (newHour > 23) {
            newHour = 23;
        }
        time.set(Calendar.MINUTE, newMin);
        time.set(Calendar.HOUR_OF_DAY, newHour);
    }

    /**
     * Decrements the value at the given position. The field layout is HH:MM so
     * the range of positions is 0..3.
     * 
     * @param field Position in time to decrement
     */
    private void stepDown(final int field) {
        final int min = time.get(Calendar.MINUTE);
        final int hour = time.get(Calendar.HOUR_OF_DAY);
        int h10 = hour / 10;
        int h1 = hour % 10;
        int m10 = min / 10;
        int m1 = min % 10;
        switch (field) {
        // This mirrors stepUp. The tens digit goes 2, 1, 0, then wraps from 0 back to 2. Going
        // from 09:15 that wrap gives h10=2 and h1=9, so the ones digit is reset to 0 and the
        // result is 20:15.
        case 0:
            if (h10 <= 0) {
                h10 = 2;
            } else {
                --h10;
            }
            if (h10 == 2 && h1 > 3) {
                h1 = 0;
            }
            break;
        // Going down from 0, the ones digit wraps to 3 when the tens digit is 2, and to 9
        // otherwise.
        case 1:
            if (h10 == 2) {
                if (h1 <= 0) {
                    h1 = 3;
                } else {
                    --h1;
                }
            } else {
                if (h1 <= 0) {
                    h1 = 9;
                } else {
                    --h1;
                }
            }
            break;
        case 2:
            if (m10 <= 0) {
                m10 = 5;
            } else {
                --m10;
            }
            break;
        case 3:
            if (m1 <= 0) {
                m1 = 9;
            } else {
                --m1;
            }
            break;
        default:
            break;
        }
        int newMin = m10 * 10 + m1;
        int newHour = h10 * 10 + h1;
        if (newMin < 0) {
            newMin = 0;
        }
        if (newMin > 59) {
            newMin = 59;
        }
        if (newHour < 0) {
            newHour = 0;
        }
        if (newHour > 23) {
            newHour = 23;
        }
        time.set(Calendar.MINUTE, newMin);
        time.set(Calendar.HOUR_OF_DAY, newHour);
    }

    /**
     * Paints the time field with the current time.
     * <p>
     * {@inheritDoc}
     */
    public final void paintContent(final Graphics g) {
        final int m = time.get(Calendar.MINUTE);
        final int h = time.get(Calendar.HOUR_OF_DAY);
        final int h10 = h / 10;
        final int h1 = h % 10;
        final int m10 = m / 10;
        final int m1 = m % 10;

        final String sh10 = Integer.toString(h10);
        final String sh1 = Integer.toString(h1);
        final String sm10 = Integer.toString(m10);
        final String sm1 = Integer.toString(m1);

        // Each digit is measured and drawn separately so that a highlight box can sit exactly
        // behind the one under the cursor.
        final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        g.setFont(f);
        final String separator = " : ";
        final int sepw = f.stringWidth(separator);
        final int h10w = f.stringWidth(sh10);
        final int h1w = f.stringWidth(sh1);
        final int m10w = f.stringWidth(sm10);
        final int m1w = f.stringWidth(sm1);
        // The whole "HH : MM" string is centred across the width. Its top sits one font height
        // above the vertical centre, which leaves room below for the format hint.
        final int startX = getScreenWidth() / 2
                - (h10w + h1w + sepw + m10w + m1w) / 2;
        final int startY = getScreenHeight() / 2 - f.getHeight();
        // Color 2 is used for plain text and the separator. The digit under the cursor is drawn in
        // color 6 on a box filled with color 5.
        final int style0 = ScrollableScreen.getColor(2);
        final int style1 = ScrollableScreen.getColor(6);
        final int style2 = ScrollableScreen.getColor(5);

        int x = startX;
        int style;
        if (field == 0) {
            g.setColor(style2);
            g.fillRect(x, startY, h10w, f.getHeight());
            style = style1;
        } else {
            style = style0;
        }
        g.setColor(style);
        g.drawString(sh10, x, startY, Graphics.TOP | Graphics.LEFT);

        x += h10w;
        String label;
        if (field == 1) {
            g.setColor(style2);
            g.fillRect(x, startY, h1w, f.getHeight());
            style = style1;
        } else {
            style = style0;
        }
        g.setColor(style);
        label = sh1;
        g.drawString(label, x, startY, Graphics.TOP | Graphics.LEFT);

        x += h1w;
        g.setColor(style0);
        g.drawString(separator, x, startY, Graphics.TOP | Graphics.LEFT);

        x += sepw;
        if (field == 2) {
            g.setColor(style2);
            g.fillRect(x, startY, m10w, f.getHeight());
            style = style1;
        } else {
            style = style0;
        }
        g.setColor(style);
        label = sm10;
        g.drawString(label, x, startY, Graphics.TOP | Graphics.LEFT);

        x += m10w;
        if (field == 3) {
            g.setColor(style2);
            g.fillRect(x, startY, m1w, f.getHeight());
            style = style1;
        } else {
            style = style0;
        }
        g.setColor(style);
        label = sm1;
        g.drawString(label, x, startY, Graphics.TOP | Graphics.LEFT);

        final Font pf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        g.setFont(pf);
        g.setColor(style0);
        // The format hint is centred 3 pixels below the large digits.
        g.drawString("( HH : MM )", getScreenWidth() / 2, startY + f.getHeight()
                + 3, Graphics.TOP | Graphics.HCENTER);
    }

    /** {@inheritDoc} */
    public final void onKeyPressed(final int keyCode) {
        // Negative key codes are treated as navigation keys and mapped to game actions. Up and
        // down change the digit at the cursor, and left and right move the cursor, which stops at
        // 0 and at 3 without wrapping.
        if (keyCode < 0) {
            try {
                final int action = ScrollableScreen.getGameAction(keyCode);
                switch (action) {
                case Canvas.UP:
                    stepUp(field);
                    break;
                case Canvas.LEFT:
                    field = (field > 0) ? field - 1 : field;
                    break;
                case Canvas.RIGHT:
                    field = (field < 3) ? field + 1 : field;
                    break;
                case Canvas.DOWN:
                    stepDown(field);
                    break;
                default:
                    break;
                }
                // If getGameAction throws IllegalArgumentException, the repaint is skipped as
                // well.
                ScrollableScreen.repaintScreen();
            } catch (IllegalArgumentException iae) {
                // ignore
            }
        } else if (keyCode >= '0' && keyCode <= '9') {
            final int min = time.get(Calendar.MINUTE);
            final int hour = time.get(Calendar.HOUR_OF_DAY);
            int h10 = hour / 10;
            int h1 = hour % 10;
            int m10 = min / 10;
            int m1 = min % 10;
            final int value = keyCode - '0';
            switch (field) {
            // A typed digit is used only if it fits the position, and then the cursor moves on.
            // For example, at 19:30 with the cursor at 0, typing '2' sets the tens digit to 2 and
            // resets the ones digit to 0, giving 20:30 with the cursor at 1. If '5' is then typed,
            // it is rejected because the tens digit is 2, and the cursor stays at 1.
            case 0:
                if (value >= 0 && value <= 2) {
                    h10 = value;
                    if (h10 == 2 && h1 > 3) {
                        h1 = 0;
                    }
                    field++;
                }
                break;
            case 1:
                if (h10 < 2) {
                    if (value >= 0 && value <= 9) {
                        h1 = value;
                        field++;
                    }
                } else {
                    if (value >= 0 && value <= 3) {
                        h1 = value;
                        field++;
                    }
                }
                break;
            case 2:
                if (value >= 0 && value <= 5) {
                    m10 = value;
                    field++;
                }
                break;
            case 3:
                // The last position does not move the cursor, so further digits typed there keep
                // replacing the minute's ones digit.
                if (value >= 0 && value <= 9) {
                    m1 = value;
                }
                break;
            default:
                break;
            }
            int newMin = m10 * 10 + m1;
            int newHour = h10 * 10 + h1;
            if (newMin < 0) {
                newMin = 0;
            }
            if (newMin > 59) {
                newMin = 59;
            }
            if (newHour < 0) {
                newHour = 0;
            }
            if (newHour > 23) {
                newHour = 23;
            }
            time.set(Calendar.MINUTE, newMin);
            time.set(Calendar.HOUR_OF_DAY, newHour);
            ScrollableScreen.repaintScreen();
        }
    }

    /** {@inheritDoc} */
    public final void onKeyRepeated(final int keyCode) {
        // A held key acts like repeated presses, so holding up or down keeps cycling the digit.
        onKeyPressed(keyCode);
    }

    /**
     * Sends the edited time as a zero-padded HH:MM response.
     */
    public final void onSelect() {
        // Both parts are padded to two digits. A time of 7:05 is sent as *EAII: 10,"07:05".
        String hour = Integer.toString(time.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String min = Integer.toString(time.get(Calendar.MINUTE));
        if (min.length() == 1) {
            min = "0" + min;
        }
        String result = "*EAII: 10,\"" + hour + ":" + min + "\"\r\n";
        sender.send(result);
    }

    /** Sends the cancel response. */
    public final void onBack() {
        // Sends the same cancel reply that ListItem sends.
        sender.send("*EAII: 0\r\n");
    }
}
