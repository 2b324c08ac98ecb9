package vn.tb.th.call.common;

import java.text.Normalizer;

/**
 * Takes the Vietnamese accents off a text, so a name typed without them still matches.
 */
public class ConvertString {

    /**
     * Drops the combining marks left by NFD and maps đ/Đ to d/D; case is kept and null gives "".
     */
    public String ConvertStringImp(String text) {
        if (text == null) {
            return "";
        }
        // NFD turns "ế" into "e" plus two marks for \p{M} to drop; đ does not decompose, hence its
        // own replace.
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D');
    }
}
