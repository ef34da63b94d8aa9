/*
 * Menu list filled by code 15 commands, which may come in several parts, each answered with OK.
 * The user's choice goes back as *EAMI lines: a one-based item number, < or > to change page, or 0
 * to go back. handle appends items until a part whose last argument is 1, then selects, repaints
 * and activates; after that, the next command clears the list first. While waiting for a reply the
 * screen is idle and ignores input. The listener constructor makes a submenu that reports to a
 * MenuListener instead of the session.
 */
package unnamed;

import com.quarevo.AbstractMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class PagedListScreen extends MenuList implements CommandHandler
{
    public boolean idle = true;

    public Session sender = null;

    /**
     * Chooses Back rather than Exit as the right label and changes what the back key does.
     */
    private boolean isSubmenu = false;
    /**
     * True until the first part of a response has set the title and paging.
     */
    private boolean firstResponse = true;

    /**
     * Set false once a complete response is shown, which makes the next handle call clear the list
     * first.
     */
    private boolean loaded = true;
    private int pageIndex = 0;
    private int pageCount = 0;
    /**
     * Cached footer icons: 0 for the first page, 1 for the last, 2 for the pages between.
     */
    private Image[] pagerImages = new Image[3];

    /**
     * Parallel vectors; each index refers to the same item in all three.
     */
    private Vector items = new Vector();
    private Vector itemTypes = new Vector();
    private Vector itemIds = new Vector();

    public PagedListScreen(Session sender)
    {
        pagerImages[0] = null;
        pagerImages[1] = null;
        pagerImages[2] = null;

        this.sender = sender;
    }

    /**
     * Builds a single-page submenu that is active at once; item choices and back go to the
     * listener.
     */
    public PagedListScreen(MenuListener listener)
    {
        clear();

        pageCount = 1;
        isSubmenu = true;

        pagerImages[0] = null;
        pagerImages[1] = null;
        pagerImages[2] = null;

        this.listener = listener;

        setActive(true);
    }

    private void clear()
    {
        idle = true;

        isSubmenu = false;

        firstResponse = true;

        pageIndex = 0;
        pageCount = 0;

        items = new Vector();
        itemTypes = new Vector();
        itemIds = new Vector();

        loaded = true;
    }

    public final void addItem(String item, int type, int id)
    {
        items.addElement(item);
        itemIds.addElement(new Integer(id));
        itemTypes.addElement(new Integer(type));
    }

    private void addSimpleItem(String item, int type)
    {
        items.addElement(item);
        itemIds.addElement(new Integer(0));
        itemTypes.addElement(new Integer(type));
    }

    public final String getItemText(int index)
    {
        return (String) items.elementAt(index);
    }

    public final int getItemType(int index)
    {
        return ((Integer) itemTypes.elementAt(index)).intValue();
    }

    public final int getItemId(int index)
    {
        return ((Integer) itemIds.elementAt(index)).intValue();
    }

    public final int getItemCount()
    {
        return items.size();
    }

    public final void onSelectionChanged(int index)
    {
    }

    private void setActive(boolean active)
    {
        this.idle = !active;
        if (active)
        {
            if (isSubmenu)
            {
                setLeftLabel("Select");
                setRightLabel("Back");
            }
            else
            {
                setLeftLabel("Select");
                setRightLabel("Exit");
            }
        }
        else
        {
            setLeftLabel("");
            setRightLabel("");
        }
    }

    private void previousPage()
    {
        if (idle)
            return;

        // pageIndex is zero-based, so this requires not being on the first page.
        if (((pageIndex + 1) > 1) && (pageCount > 1))
        {
            setActive(false);
            sender.send("*EAMI: <\r\n");
            startHoldTimer();
        }
    }

    private void nextPage()
    {
        if (idle)
            return;

        if (((pageIndex + 1) < pageCount) && (pageCount > 1))
        {
            setActive(false);
            sender.send("*EAMI: >\r\n");
            startHoldTimer();
        }
    }

    public final void onKeyPressed(int keyCode)
    {
        try
        {
            // Left and right change page and are not passed on. Other keys, and codes that
            // getGameAction rejects, go to MenuList.
            switch (getGameAction(keyCode))
            {
                case Canvas.LEFT:
                    previousPage();
                    return;
                case Canvas.RIGHT:
                    nextPage();
                    return;
            }
        }
        catch (IllegalArgumentException ex)
        {
        }

        super.onKeyPressed(keyCode);
    }

    public final void onKeyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case -10001:
            case -10003:
                // Back in a main list with no listener asks to quit. In a submenu it closes the
                // listener's submenu, or else asks the session to go back.
                if (!idle)
                {
                    if (!isSubmenu)
                    {
                        if (listener == null)
                            AbstractMIDlet.instance.confirmQuit();
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onClosed();
                        }
                        else
                        {
                            setActive(false);
                            sender.send("*EAMI: 0\r\n");
                            startHoldTimer();
                        }
                    }
                }
                break;
            default:
                super.onKeyReleased(keyCode);
        }
    }

    // CommandHandler
    public final synchronized boolean handle(AtCommandParser in)
    {
        // Every part shares one layout: 0 title, 1 a value that marks a submenu when above 1, 2 a
        // one-based selection, pairs of text and type from 4, and finally page index, page count
        // and a last-part flag. E.g. 11 arguments carry two items.
        if (!loaded)
            clear();

        boolean last = Integer.parseInt(in.getArg(in.getArgCount() - 1)) == 1;
        if (firstResponse)
        {
            firstResponse = false;
            isSubmenu = Integer.parseInt(in.getArg(1)) > 1;
            // pageIndex is zero-based; index 1 of 3 pages gives the title "2/3 - " plus the title
            // argument.
            pageIndex = Integer.parseInt(in.getArg(in.getArgCount() - 3));
            pageCount = Integer.parseInt(in.getArg(in.getArgCount() - 2));

            setTitle((pageCount > 1) ? (Integer.toString(pageIndex + 1)
                                         + "/" + Integer.toString(pageCount)
                                         + " - " + in.getArg(0))
                     : in.getArg(0));
        }

        // Items from every part are appended, but only the first part sets the title and paging.
        for (int i = 4; i < in.getArgCount() - 3; i += 2)
            addSimpleItem(in.getArg(i),
                          Integer.parseInt(in.getArg(i + 1)));

        if (last)
        {
            loaded = false;
            // Argument 2 is one-based, while setSelected takes a zero-based index.
            setSelected(Integer.parseInt(in.getArg(2)) - 1);
            updateLeftLabel();
            repaintBody();
            stopHoldTimer();
        }

        // OK is sent for every part, and the screen is activated only after the last one.
        sender.send("OK\r\n");
        if (last)
            setActive(true);
        return last;
    }

    public final Image getFooterIcon(int footerHeight)
    {
        // No pager icon while idle or when there is only one page.
        if (idle)
            return null;

        if (pageCount == 1)
            return null;

        int idx =
            (pageIndex == 0) ? 0 : ((pageIndex == (pageCount - 1)) ? 1 : 2);

        Image pager = pagerImages[idx];
        try
        {
            if (pager == null)
            {
                Image temp = null;
                // A strip is chosen by footer height: 18, 22, or 26 and above; other heights give
                // no icon.
                if (footerHeight == 18)
                    temp = Image.createImage("/resources/Pager18.png");
                else if (footerHeight == 22)
                    temp = Image.createImage("/resources/Pager22.png");
                else if (footerHeight >= 26)
                    temp = Image.createImage("/resources/Pager26.png");

                if (temp != null)
                {
                    // The strip holds three equal icons side by side, e.g. a 60 px strip gives 20
                    // px icons, with the middle-page one cut from x = 40.
                    int w = temp.getWidth() / 3;
                    temp = Image.createImage(temp, idx * w, 0, w,
                                             temp.getHeight(), 0);
                    // The cache ignores footerHeight, so an icon loaded for one height is kept for
                    // any other.
                    pagerImages[idx] = temp;
                }
            }
        }
        catch (IOException ex)
        {
        }

        return pagerImages[idx];
    }

    public final void onItemActivated(int index)
    {
        if (idle)
            return;

        // A submenu with a listener reports locally. Otherwise the one-based number is sent, e.g.
        // index 0 as *EAMI: 1, and the screen waits idle for the reply.
        if (listener != null)
        {
            listener.onItemChanged(this, index);
        }
        else
        {
            setActive(false);
            sender.send("*EAMI: " + Integer.toString(index + 1) + "\r\n");
            startHoldTimer();
        }
    }

    // CommandHandler
    public final boolean accepts(AtCommandParser in)
    {
        // Every code 15 command is claimed, whatever its arguments.
        switch (in.getCommandCode())
        {
            case 15:
                return true;
        }

        return false;
    }
}
