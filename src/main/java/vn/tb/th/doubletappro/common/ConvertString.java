package vn.tb.th.doubletappro.common;

import java.text.Normalizer;

/**
 * Folds Vietnamese accents to plain letters so a search typed without them still matches; the case
 * of each letter is kept.
 */
public class ConvertString {
    public String ConvertStringImp(String text) {
        if (text == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // đ and Đ are letters of their own, not d with a combining mark.
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replace('đ', 'd').replace('Đ', 'D');
    }
}
