/*
 * Holds one track's summary figures (altitude range, minimum, average and maximum speed, distance)
 * and renders them as text.
 */
package com.welberel.android.speedproof2;

class TrackDescription
{
	int track_id;
	float min_alt;
	float max_alt;
	float min_speed;
	float avg_speed;
	float max_speed;
	float distance;

	@Override
	public String toString()
	{
		// Prints every field as comma-separated name=value pairs.
		return "track_id=" + track_id + ",min_alt=" + min_alt + ",max_alt=" + max_alt + ",min_speed=" + //NON-NLS
				min_speed + ",avg_speed=" + avg_speed + ",max_speed=" + max_speed + ",distance=" + distance; //NON-NLS
	}
}
