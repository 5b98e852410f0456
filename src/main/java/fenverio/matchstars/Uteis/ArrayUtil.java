package fenverio.matchstars.Uteis;

import java.util.Random;

public class ArrayUtil {
    /**
     * Shuffles the array in place
     * @param array Array to be shuffled
     */
    public static void shuffleArray(Object[] array)
    {
        Random rnd = new Random();
        // Fisher-Yates shuffle: each slot from the end down swaps with a random slot at or before
        // it, so every order is equally likely. An empty array skips the loop.
        for (int i = array.length - 1; i >= 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            Object a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }

    /**
     * Shuffles the array in place, keeping the last element where it is
     * @param array Array to be shuffled
     */
    public static void shuffleArrayLeaveLast(Object[] array)
    {
        Random rnd = new Random();
        // Starting at length - 2 means the last slot is never chosen or swapped. Arrays of length
        // 0 or 1 are left unchanged.
        for (int i = array.length - 2; i >= 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            Object a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }
}
