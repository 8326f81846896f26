package com.obtebex.naviginesdk;

/**
 * This class represents a zone event.
 * It is for internal use, so it is package private.
 */
class ZoneEvent
{
	/**
	 * Event codes. Leaving by timeout is reported separately from an ordinary leave.
	 */
	static final int ENTER = 0;                    ///< User enters a zone
	static final int LEAVE = 1;                    ///< User leaves a zone
	static final int LEAVE_BY_TIMEOUT = 2;         ///< User leaves a zone by time out

	int zoneId;                                    ///< The affected zone identifier
	int eventType;                                 ///< See above

	/**
	 * eventType is not checked against the codes above.
	 */
	ZoneEvent(int _zoneId, int _eventType)
	{
		zoneId    = _zoneId;
		eventType = _eventType;
	}
}
