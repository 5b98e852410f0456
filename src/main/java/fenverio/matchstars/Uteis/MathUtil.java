/*
 * Small numeric helpers for maxima and random integers.
 */
package fenverio.matchstars.Uteis;

public class MathUtil {
	public static int getMaxValue(int[] numbers) {
		int maxValue = 0;
		if (numbers.length >= 1)
			maxValue = numbers[0];
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] > maxValue) {
				maxValue = numbers[i];
			}
		}
		return maxValue;
	}

	/**
	 * Both ends are inclusive, but rounding halves their odds: for 1..3, the values 1 and 3 come
	 * up 25% each and 2 comes up 50%.
	 */
	public static int randBetween(int min, int max) {

		return min + (int) Math.round(Math.random() * (max - min));
	}

	public static float getMaxValue(float x, float y)
	{
		if ( x>y)
			return x;
		return y;
	}
}
