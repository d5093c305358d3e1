package fire.util;

public class MaxValuesToDisplay {

	public static final int DEFAULT_MAX_VALUES_TO_DISPLAY = 20;

	// The UI sends the value as text: null, blank, non-numeric or negative gives the default.
	public static int getMaxValuesToDisplay(String maxValuesToDisplay) {
		if (maxValuesToDisplay == null)
			return DEFAULT_MAX_VALUES_TO_DISPLAY;
		try {
			int max = Integer.parseInt(maxValuesToDisplay.trim());
			return max >= 0 ? max : DEFAULT_MAX_VALUES_TO_DISPLAY;
		} catch (NumberFormatException ex) {
			return DEFAULT_MAX_VALUES_TO_DISPLAY;
		}
	}
}
