package app.ebook.util;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares digit runs by numeric value, so "page9" sorts before "page10". Other characters compare
 * by char code, so case matters.
 */
public class NaturalOrderComparator implements Comparator<String> {

    public static final Comparator<String> instance = new NaturalOrderComparator();

    /**
     * Returns the index of the first non-digit at or after k, or the length if only digits remain.
     */
    public static int skipDigits(String s, int k) {
        for (; k < s.length(); k++) {
            if (!Character.isDigit(s.charAt(k))) {
                break;
            }
        }
        return k;
    }

    @Override
    public int compare(String s1, String s2) {
        int k1 = 0;
        int k2 = 0;
        int diff = 0;
        while (diff == 0) {
            // Reached only while everything so far compared equal. The string that ends first sorts
            // first, e.g. "ab" before "abc" and "a01" before "a1b"; if both end, the shorter one.
            if (k1 >= s1.length() || k2 >= s2.length()) {
                diff = (s1.length() - k1) - (s2.length() - k2);
                if (diff == 0) {
                    diff = s1.length() - s2.length();
                }
                break;
            }
            int ch1 = s1.charAt(k1);
            int ch2 = s2.charAt(k2);
            boolean dig1 = Character.isDigit(ch1);
            boolean dig2 = Character.isDigit(ch2);
            if (!dig1 || !dig2) {
                diff = ch1 - ch2;
                k1++;
                k2++;
            } else {
                int last1 = skipDigits(s1, k1);
                int last2 = skipDigits(s2, k2);
                // Compare digit runs by numeric value, however many digits they have.
                // "a01" and "a1" are equal here. The length check then puts "a1" first.
                diff = new BigInteger(s1.substring(k1, last1)).compareTo(new BigInteger(s2.substring(k2, last2)));
                k1 = last1;
                k2 = last2;
            }
        }
        return diff;
    }

}
