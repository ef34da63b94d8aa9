/*
 * Base for a two-soft-key screen that, while active, turns a select or back key release into one
 * onSelect or onBack call, made on the attached listener when there is one and on the subclass
 * otherwise. Each such release makes the screen idle, blanking both labels and starting the hold
 * timer. It becomes active again through handle, which also replies OK to the session, or at once
 * when built with a listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class ActionScreen extends ScrollableScreen implements CommandHandler
{
	public boolean idle = true;

	private String leftLabel;
	private String rightLabel;

	public Session sender = null;
	public ActionListener listener = null;

	public ActionScreen(Session sender, String leftLabel, String rightLabel)
	{
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.sender = sender;
	}

	public ActionScreen(ActionListener listener, String leftLabel, String rightLabel)
	{
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;

		this.listener = listener;

		setActive(true);
	}

	// CommandHandler
	public final boolean accepts(AtCommandParser in)
	{
		return false;
	}

	public final void setActive(boolean active)
	{
		// Acts only on a real change, so a repeat call neither stops the hold timer nor rewrites
		// the labels.
		if ((!active) != this.idle)
		{
			this.idle = !active;
			if (active)
			{
				stopHoldTimer();
				setLeftLabel(leftLabel);
				setRightLabel(rightLabel);
			}
			else
			{
				setLeftLabel("");
				setRightLabel("");
			}
		}
	}

	// CommandHandler
	public boolean handle(AtCommandParser in) throws Exception
	{
		setActive(true);
		sender.send("OK\r\n");
		return true;
	}

	public abstract void onSelect();

	public abstract void onBack();

	public final void onKeyReleased(int keyCode)
	{
		try
		{
			// A negative code whose game action is FIRE counts as select (-10002). Codes
			// getGameAction rejects are left as they are.
			if ((keyCode < 0) && (getGameAction(keyCode) == Canvas.FIRE))
				keyCode = -10002;
		}
		catch (IllegalArgumentException ex)
		{
		}

		switch (keyCode)
		{
			case -10001:
			case -10003:
				// -10001 counts as back only while a right label is shown; -10003 always does.
				if ((keyCode == -10001) && !hasRightLabel())
					break;

				if (!idle)
				{
					setActive(false);
					if (listener != null)
						listener.onBack(this);
					else
						onBack();
					startHoldTimer();
				}
				break;

			case -10002:
			case -10000:
				if (!hasLeftLabel())
					break;

				if (!idle)
				{
					setActive(false);
					if (listener != null)
						listener.onSelect(this);
					else
						onSelect();
					startHoldTimer();
				}
				break;
		}
	}

	public void showNotify()
	{
		repaintScreen();
	}
}
