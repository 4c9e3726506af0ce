/*
 * Measures elapsed and lap times in milliseconds. Each query first samples the clock, but only
 * while running, so after stop every reading stays frozen at the stop time.
 */
package unlimited.fc.server.admin.stats.timer;

public class Stopwatch
{
	private long lastLapTime = 0;
	private long currentTime = 0;
	private long startTime = 0;
	
	private boolean running = false;
	
	public void start()
	{
		running = true;
		refresh();
		lastLapTime = startTime = currentTime;
	}	
	
	public long currentMillis()
	{
		return System.currentTimeMillis();
	}
	
	public void stop()
	{
		refresh();
		running = false;
	}
	
	/**
	 * Unlike peekLap, this moves the lap mark to now, so consecutive calls return back-to-back
	 * intervals.
	 */
	public long lap()
	{
		refresh();
		long lap = currentTime - lastLapTime;
		lastLapTime = currentTime;
		return lap;
	}
	
	
	private void refresh()
	{
		if(running)
		{
			currentTime = currentMillis();
		}		
	}
	
	public long elapsed()
	{
		refresh();
		return (currentTime - startTime);
	}
	
	public void reset()
	{
		startTime = 0;
		currentTime = 0;
		lastLapTime = 0;
		running = false;
	}
	
	public long peekLap()
	{
		refresh();
		return (currentTime - lastLapTime);
	}
}
