package com.privaria.util;

public class isEmojiUtil {
    /**
     * False for a character that the text box drops: either half of a surrogate pair (the emoji
     * outside the basic plane) and the symbol and dingbat emoji (U+2600 to U+27BF).
     */
    public static boolean isEmojiCharacter(char c) {
        return !Character.isSurrogate(c) && (c < 0x2600 || c > 0x27BF);
    }
}
