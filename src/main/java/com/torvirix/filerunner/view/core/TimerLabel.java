/*
 * Label showing the elapsed time of a run. start resets the state and starts a Swing timer that
 * calls updateLabel every 150 ms; end stops it, writes the final time and keeps it as the previous
 * run, which appears in the tooltip on the next start. The time normally comes from wall-clock
 * differences down to milliseconds. If the clock reads no later than the start time, the label
 * switches to the time counted from timer ticks until the next start.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.core.DateUtils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

public class TimerLabel extends JLabel
{

	/**
	 * Despite the name this counts milliseconds: 150 is added on each tick.
	 */
	private float sec = 0;

	private final Timer timer;

	private LocalDateTime start;
	private final double interval = 1;
	private boolean wentBackward = false;
	
	private String previousRunLabel = null;

	public TimerLabel(String text)
	{
		super(text);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));		
		setFont(getFont().deriveFont(13f));
		// Swing's Timer runs this on the event dispatch thread, where setText belongs.
		timer = new Timer(150, l -> {
			// Example: after 10 ticks sec is 1500.
			sec += interval * 150;
			updateLabel();
		});
	}

	public void start()
	{
		this.setToolTipText(previousRunLabel != null ? "Previous run: " + previousRunLabel : null );
		setText("00:00:00");
		start = DateUtils.getTimeAtUTC();
		sec = 0;
		wentBackward = false;
		timer.start();
	}

	public void end()
	{
		timer.stop();
		// Final update before sec is reset, so fallback mode shows the count reached so far.
		updateLabel();
		sec = 0;
		this.setToolTipText("<html>Current run: " + getText() + (previousRunLabel != null ? "<br><i>Previous run: " + previousRunLabel + "</i>" : "" ));
		// Kept for the tooltip set by the next start.
		previousRunLabel = this.getText();
	}

	private void updateLabel()
	{
		LocalDateTime end = DateUtils.getTimeAtUTC();

		// if the clock went backwards, fall back to the time counted by the timer ticks
		if(wentBackward || end.compareTo(start) <= 0)
		{
			wentBackward = true;					
			// Example: sec 3723000 is 3723 s, giving hours 1, mins 2 and secs 3, shown as
			// "01:02:03". ceil rounds partial seconds up, so 1500 ms shows as 2, and this format
			// has no milliseconds.
			int hours = (int)(sec / 1000 / 3600);
			int mins = (int)((sec / 1000 % 3600) / 60);
			int secs = (int)Math.ceil(((sec / 1000) % 3600) % 60);	
			setText(String.format("%02d:%02d:%02d", hours, mins, secs));
		}
		else
		{
			// Example: 3723456 ms gives "01:02:03.456".
			long elapsedMillis = ChronoUnit.MILLIS.between(start, end);
			int hours = (int)(elapsedMillis / 1000 / 3600);
			int mins = (int)((elapsedMillis / 1000 % 3600) / 60);
			int secs = (int)(((elapsedMillis / 1000) % 3600) % 60);
			int millis = (int)(elapsedMillis % 1000);
			setText(String.format("%02d:%02d:%02d.%03d", hours, mins, secs, millis));
		}
	}
}
