package fenverio.matchstars.Uteis;

import java.text.ParseException;

/**
 * Formats text through a mask such as "(##) #####-####". Mask characters:
 * # a digit, U a letter (made upper case), L a letter (made lower case), ? a letter,
 * A a letter or digit, H a hexadecimal digit, * any character, ' makes the next mask character a
 * literal. Every other mask character is a literal copied into the result. Slots the value does
 * not reach are filled with the placeholder character.
 */
public class MaskedFormatter {

    private static final char DIGIT = '#';
    private static final char UPPERCASE = 'U';
    private static final char LOWERCASE = 'L';
    private static final char LETTER = '?';
    private static final char ALPHA_NUMERIC = 'A';
    private static final char HEX = 'H';
    private static final char ANYTHING = '*';
    private static final char ESCAPE = '\'';

    /**
     * The mask with escapes resolved, and which of its positions are literals.
     */
    private final char[] maskChars;
    private final boolean[] literal;

    private boolean valueContainsLiteralCharacters = true;
    private char placeholderCharacter = ' ';

    /**
     * @throws ParseException when the mask ends with an escape that has nothing to escape
     */
    public MaskedFormatter(String mask) throws ParseException {
        StringBuilder chars = new StringBuilder();
        boolean[] literals = new boolean[mask.length()];
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == ESCAPE) {
                if (++i >= mask.length())
                    throw new ParseException("Mask ends with an escape: " + mask, i - 1);
                literals[chars.length()] = true;
                chars.append(mask.charAt(i));
            } else {
                literals[chars.length()] = !isMaskCharacter(c);
                chars.append(c);
            }
        }
        maskChars = chars.toString().toCharArray();
        literal = new boolean[maskChars.length];
        System.arraycopy(literals, 0, literal, 0, maskChars.length);
    }

    /**
     * When false, the value holds only the characters that fill the mask's slots, and the literals
     * are inserted. When true (the default), the value also holds the literals at their places.
     */
    public void setValueContainsLiteralCharacters(boolean containsLiteralChars) {
        this.valueContainsLiteralCharacters = containsLiteralChars;
    }

    public void setPlaceholderCharacter(char placeholder) {
        this.placeholderCharacter = placeholder;
    }

    /**
     * @throws ParseException with the offset, in the value, of the first character that does not
     *                        fit its slot, or of the first character left over after the mask
     */
    public String valueToString(Object value) throws ParseException {
        String text = value == null ? "" : value.toString();
        StringBuilder result = new StringBuilder(maskChars.length);
        int index = 0;

        for (int i = 0; i < maskChars.length; i++) {
            char m = maskChars[i];
            if (literal[i]) {
                if (valueContainsLiteralCharacters && index < text.length()) {
                    if (text.charAt(index) != m)
                        throw new ParseException("Expected '" + m + "' at " + index, index);
                    index++;
                }
                result.append(m);
            } else if (index < text.length()) {
                char c = text.charAt(index);
                if (!accepts(m, c))
                    throw new ParseException("Invalid character '" + c + "' at " + index, index);
                result.append(convert(m, c));
                index++;
            } else {
                result.append(placeholderCharacter);
            }
        }

        if (index < text.length())
            throw new ParseException("Value longer than the mask", index);
        return result.toString();
    }

    private static boolean isMaskCharacter(char c) {
        switch (c) {
            case DIGIT:
            case UPPERCASE:
            case LOWERCASE:
            case LETTER:
            case ALPHA_NUMERIC:
            case HEX:
            case ANYTHING:
                return true;
            default:
                return false;
        }
    }

    private static boolean accepts(char mask, char c) {
        switch (mask) {
            case DIGIT:
                return Character.isDigit(c);
            case UPPERCASE:
            case LOWERCASE:
            case LETTER:
                return Character.isLetter(c);
            case ALPHA_NUMERIC:
                return Character.isLetterOrDigit(c);
            case HEX:
                return Character.digit(c, 16) >= 0;
            default:
                return true;
        }
    }

    private static char convert(char mask, char c) {
        if (mask == UPPERCASE)
            return Character.toUpperCase(c);
        if (mask == LOWERCASE)
            return Character.toLowerCase(c);
        return c;
    }
}
