/*
 * Picks one of two buckets with roughly even odds, using a Random seeded with the current time.
 */
package com.server.auditor.ssh.client.app.preferences;

import java.util.Random;

public final class RandomBucketGenerator {

    /**
     * @return 0 for bucket A
     *         1 for bucket B
     */
    public final int nextBucket() {
        Random random = new Random(System.currentTimeMillis());
        float currentRandom = random.nextFloat();
        // nextFloat returns a value in [0, 1), so values below 0.5 give bucket 0.
        if (currentRandom < 0.5f) {
            return 0;
        } else {
            return 1;
        }
    }
}
