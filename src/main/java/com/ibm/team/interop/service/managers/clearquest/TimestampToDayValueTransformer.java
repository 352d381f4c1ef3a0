/*
 * Converts the "Duration" property between ClearQuest day counts and Jazz millisecond counts, both
 * held as strings, with one eight-hour working day counted as a day. Other property names give
 * null in both directions. An empty ClearQuest value becomes "-1" in Jazz, and "-1" becomes the
 * empty string in ClearQuest, so an unset duration stays unset across round trips.
 */
package com.ibm.team.interop.service.managers.clearquest;

import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.interop.common.ISyncRule;
import com.ibm.team.interop.service.IValueTransformer;
import com.ibm.team.interop.service.managers.clearquest.common.CQInteropConstants;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.Map;

public class TimestampToDayValueTransformer extends AbstractService
        implements IValueTransformer {

	// milliseconds in an eight-hour working day
	private static final float DAY_WORTH_OF_MILLISECONDS = 8 * 60 * 60 * 1000F;
	/**
	 * The only property name either direction converts; the comparison is exact and
	 * case-sensitive.
	 */
	private static final String DURATION_FIELD = "Duration";

	public Object transformExternalToJazz(
	        String externalPropName, Map externalState,
	        String targetItemPropName, Map currentTargetItemState,
	        Map unsavedState, IExternalProxy workingProxy,
	        ISyncRule syncRule,
	        IProcessArea processArea) throws TeamRepositoryException {
		
		if (!externalPropName.equals(DURATION_FIELD)) {
			return null;
		}
		String externalPropValue = (String)externalState.get(externalPropName);
		if (externalPropValue == null || externalPropValue.length() == 0) {
			// "-1" marks a missing duration on the Jazz side; transformJazzToExternal turns it
			// back into the empty string.
			return "-1";
		}
		// Days are scaled by an eight-hour day. For example, 1.5 days becomes 1.5 * 28,800,000 =
		// 43,200,000 ms. Math.round on a double yields a long, so durations past
		// Integer.MAX_VALUE ms (about 74.5 days) are kept.
		double numberOfDays = Double.parseDouble(externalPropValue);
		// Text that is not a number makes Double.parseDouble throw NumberFormatException, which is
		// not caught here.
		return Long.toString(Math.round(numberOfDays * DAY_WORTH_OF_MILLISECONDS));
	}

	public Object transformJazzToExternal(
	        String jazzPropName, Map jazzState,
	        String externalPropName, Map currentExternalState,
	        Map unsavedState, IExternalProxy workingProxy,
	        ISyncRule syncRule,
	        IProcessArea processArea) throws TeamRepositoryException {
	
		if (!jazzPropName.equals(DURATION_FIELD)) {
			return null;
		}
		String jazzPropValue = (String)jazzState.get(jazzPropName);
		if (jazzPropValue == null || jazzPropValue.length() == 0) {
			// A missing or empty Jazz value gives null, unlike the "-1" case below, which gives
			// the empty string.
			return null;
		}
		if (jazzPropValue.equals("-1")) {
			return CQInteropConstants.EMPTY_STRING;
		}
		// Long.parseLong throws NumberFormatException if the value is not an integer.
		long numberOfMilliseconds = Long.parseLong(jazzPropValue);
		// The division is done in float: 43,200,000 / 28,800,000 gives 1.5 and so "1.5". A float
		// keeps about seven significant digits, so long durations may be rounded.
		float numberOfDays = ((float)numberOfMilliseconds)/DAY_WORTH_OF_MILLISECONDS;
		return Float.toString(numberOfDays);
	}
}
