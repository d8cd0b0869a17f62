/*
 * Has only a constructor taking two ints, which creates a local java.util.Random.
 */
import java.util.Random;

public final class RandomSeeder
{
    RandomSeeder(int x, int y)
    {
        Random rand = new Random();
    }
}
