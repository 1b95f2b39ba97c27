package org.lannevel.aa.daemon;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Category;
import org.lannevel.aa.audb.AudioDB;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.player.AudioPlayer;

/**
 * Thread to manage the hour-in-the-day audio clock.
 * <p>
 * Announcements are only made when the clock is enabled in the configuration.
 */
public class Clock extends Thread {
	private static final Category LOG = Category.getInstance(Clock.class.getName());

	/** Set to <code>true</code> to request thread stop. */
	private boolean stopRequest;

	private Config config;
	
	/** Indicates whether hours should be shifted by one hour forward on Mac OS. */
	private boolean adjustMacTZ;
	private AudioPlayer player;

	public Clock( AudioPlayer aplayer){
		super( "Clock");
		player = aplayer;
		
		// when we run on MacOS in the timeframe and timezone that translates
		//   to DST, we need to adjust the hour reading
		if( System.getProperty( "os.name").equals( "Mac OS")) {
			Calendar now = Calendar.getInstance();
			int doy = now.get( Calendar.DAY_OF_YEAR);
			// The shift is decided once, at construction, for days 84 to 300 inclusive; a thread
			// still running after day 300 keeps it.
			if( doy >= 84 && doy <= 300) {
				// A zero offset on this fixed reference date means the default zone has no UTC
				// offset; only then is the hour shifted.
				if( TimeZone.getDefault().getOffset( 1, 2001, 5, 6, 4, 0) == 0)
					adjustMacTZ = true;
			}
		}
		
	}
	
	/**
	 * Asks the thread to stop.
	 */
	public synchronized void pleaseStop() {
		stopRequest = true;
		interrupt();
	}
	/**
	 * Runs every 5 seconds and compares the current value of hour of
	 * the day with the one held in memory. If the hour has ticked over
	 * an announcement is in order.
	 * <p>
	 * A new hour is only taken into account during the first 2 minutes
	 * of the hour.
	 */
	public void run(){
		try {
			LOG.debug( "Current time is " + new Date());
			int currentHour = getCurrentHour();
			LOG.debug( "Current hour is: " + currentHour);
			int newHour;
			while( !stopRequest) {
				// pleaseStop interrupts this sleep, so the stop flag is seen without waiting the
				// full 5 seconds.
				try { Thread.sleep( 5000L); } catch( InterruptedException e) {}
				if( stopRequest)
					break;
				newHour = getCurrentHour();
				// A change first seen at minute 2 or later is neither announced nor stored; the
				// next one caught in minutes 0 or 1 is.
				if( newHour != currentHour && Calendar.getInstance().get( Calendar.MINUTE) < 2) {
					LOG.debug( "New hour is: " + newHour);
					currentHour = newHour;
					config = Config.instance();
					if( config != null && config.isClockEnabled())
						try {
							LOG.debug( "Hour announcement: " + newHour);
							String wfile = AudioDB.instance().getClockFileForHour( newHour);
							if(wfile!=null)
							 player.play( wfile);
				            else
				              LOG.debug( "(no audio file found for this hour)");
						} catch( Exception e) {
							LOG.error( "Hour announcement playback failed", e);
						}
				}	// new hora
			}	// while for(ever)
			LOG.debug( "Clock thread stopping");
		} catch( Exception e) {
			LOG.error( "Fatal error in clock thread", e);
		}
	}
	/**
	 * Reads the current hour of the day.
	 * <p>
	 * Does the fudge to return a correct value on MacOS as described in the
	 * constructor.
	 */
	public int getCurrentHour() {
		int hora =  Calendar.getInstance().get( Calendar.HOUR_OF_DAY);
		if( adjustMacTZ)
			hora = ( hora + 1) % 24;
		return hora;
	}
}
