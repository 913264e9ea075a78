package com.solvito.tiku.info;

/**
 * A study alarm. Two alarms are equal when they ring at the same hour, minute and second.
 */
public class TimerAlarm {
	public int Hour;
	public int Minute;
	public int Seconds;
	public boolean isAlarm;
	/** true 响铃，false 振动 */
	public boolean state;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerAlarm)) {
			return false;
		}
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute && Seconds == other.Seconds;
	}

	@Override
	public int hashCode() {
		return (Hour * 60 + Minute) * 60 + Seconds;
	}
}
