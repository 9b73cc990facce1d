package app.random;

import f9.k_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends g9.a_2 {
    @Override
    public Random d() {
        // The instance belongs to the calling thread and should not be handed to another thread.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        k_2.d(random, "current()");
        return random;
    }
}
