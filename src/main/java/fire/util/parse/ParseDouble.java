package fire.util.parse;

public class ParseDouble {

	// "0.1, 0.2 0.3" -> {0.1, 0.2, 0.3}; null or blank -> an empty array.
	public static double[] toDoubleArray(String str) {
		if (str == null || str.trim().length() == 0)
			return new double[0];
		String[] parts = str.trim().split("[,\\s]+");
		double[] result = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Double.parseDouble(parts[i]);
		return result;
	}
}
