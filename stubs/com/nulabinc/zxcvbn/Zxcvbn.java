package com.nulabinc.zxcvbn;

/**
 * Stand-in for the password strength estimator, which is not served here: a score from 0 to 4
 * from the password's length and the kinds of characters in it, not from dictionaries.
 */
public class Zxcvbn {

    public Strength measure(String password) {
        int pool = 0;
        if (password.matches(".*[a-z].*")) pool += 26;
        if (password.matches(".*[A-Z].*")) pool += 26;
        if (password.matches(".*[0-9].*")) pool += 10;
        if (password.matches(".*[^a-zA-Z0-9].*")) pool += 33;
        long distinct = password.chars().distinct().count();
        double bits = pool == 0 ? 0 : Math.min(password.length(), distinct * 2) * Math.log(pool) / Math.log(2);
        return new Strength(bits < 25 ? 0 : bits < 40 ? 1 : bits < 60 ? 2 : bits < 80 ? 3 : 4);
    }

    public static class Strength {
        private final int score;

        Strength(int score) {
            this.score = score;
        }

        public int getScore() {
            return score;
        }
    }
}
