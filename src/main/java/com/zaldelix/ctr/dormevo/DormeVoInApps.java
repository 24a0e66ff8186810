/*
 * Turns a store product's title into an internal in-app item identifier by lower-casing the title
 * and matching keywords. Titles that start with a number followed by solutions, superpowers or
 * magnets become a prefixed code that carries that number. Other titles get a fixed identifier for
 * unlimited items, box or season unlocks, or ad removal. An unrecognised title yields null and
 * logs a warning.
 */
package com.zaldelix.ctr.dormevo;

import com.zaldelix.ctr.billing.google.utils.SkuDetails;
import com.zf.utils.ZLog;

import java.util.regex.Pattern;

public class DormeVoInApps {
    private static final String LOG_TAG = "DormeVoInApps";

    /**
     * Needs a non-null details object with a non-null title, since the title is lower-cased
     * directly. Returns null when no rule matches.
     */
    public static String guessItemByDetails (SkuDetails details) {
        String ret = null;
        String lower = details.getTitle().toLowerCase();

        // Pattern.matches must match the whole lower-cased title, so the count must come first;
        // for example "100 Solutions Pack" becomes "100 solutions pack", splits to "100", and
        // yields "SR SOLN 100".
        if (Pattern.matches("^\\d+\\s+solutions.*", lower)) {
            String fields[] = lower.split("\\s+");
            if (fields.length > 0) {
                try {
                    // A digit run outside int range, such as "99999999999 solutions", throws here
                    // and returns null at once, so no warning is logged.
                    int amount = Integer.parseInt(fields[0]);
                    ret = "SR SOLN " + amount;
                } catch (NumberFormatException exception) {
                    return ret;
                }
            }
        } else if (Pattern.matches("^\\d+\\s+superpowers.*", lower)) {
            String fields[] = lower.split("\\s+");
            if (fields.length > 0) {
                try {
                    int amount = Integer.parseInt(fields[0]);
                    ret = "SR SUPR " + amount;
                } catch (NumberFormatException exception) {
                    return ret;
                }
            }
        } else if (Pattern.matches("^\\d+\\s+magnets.*", lower)) {
            String fields[] = lower.split("\\s+");
            if (fields.length > 0) {
                try {
                    int amount = Integer.parseInt(fields[0]);
                    ret = "SR MAGN " + amount;
                } catch (NumberFormatException exception) {
                    return ret;
                }
            }
        } else if (lower.contains("unlimited")) {
            if (lower.contains("magnets")) {
                ret = "magnetunlimited";
            } else if (lower.contains("solutions")) {
                ret = "hintunlimited";
            } else if (lower.contains("superpowers")) {
                ret = "superpowerunlimited";
            }

        } else if (lower.contains("unlock")) {
            // The first keyword found wins, so order matters: "toy" is tested before "gift", so
            // "unlock toy gift box" yields unlockBox8.
            if (lower.contains("box")) {
                if (lower.contains("cardboard")) {
                    ret = "unlockBox1";
                } else if (lower.contains("fabric")) {
                    ret = "unlockBox2";
                } else if (lower.contains("foil")) {
                    ret = "unlockBox3";
                } else if (lower.contains("magic")) {
                    ret = "unlockBox4";
                } else if (lower.contains("valentine")) {
                    ret = "unlockBox5";
                } else if (lower.contains("toy")) {
                    ret = "unlockBox8";
                } else if (lower.contains("gift")) {
                    ret = "unlockBox6";
                } else if (lower.contains("cosmic")) {
                    ret = "unlockBox7";
                } else if (lower.contains("tool")) {
                    ret = "unlockBox9";
                } else if (lower.contains("buzz")) {
                    ret = "unlockBox10";
                } else if (lower.contains("dj")) {
                    ret = "unlockBox11";
                } else if (lower.contains("spooky")) {
                    ret = "unlockBox12";
                } else if (lower.contains("steam")) {
                    ret = "unlockBox13";
                } else if (lower.contains("lantern")) {
                    ret = "unlockBox14";
                } else if (lower.contains("cheese")) {
                    ret = "unlockBox15";
                } else if (lower.contains("pillow")) {
                    ret = "unlockBox16";
                } else if (lower.contains("mechanical")) {
                    ret = "unlockBox17";
                }
            } else if (lower.contains("season")) {
                // Tests for a space then a digit, so "unlock season 3" fails " 2" and yields
                // unlockThirdSeason.
                if (lower.contains(" 2")) {
                    ret = "unlockSeason2";
                } else if (lower.contains(" 3")) {
                    ret = "unlockThirdSeason";
                }
            } else if (lower.contains("all")) {
                // Reached only when the title has neither "box" nor "season".
                ret = "unlockBoxes";
            }
        } else if (lower.contains("disable") && lower.contains("ads")) {
            ret = "disableBanners";
        }
        // Only fall-through cases reach this check; the early returns after a failed number parse
        // skip it.
        if (ret == null) {
            ZLog.w(LOG_TAG, "Coultn't guess in-app \"" + lower + "\"");
        }
        return ret;
    }
}
