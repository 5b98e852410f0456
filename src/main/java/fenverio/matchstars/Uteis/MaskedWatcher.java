/*
 * Reformats an editable text against a mask after every edit and writes the formatted text back.
 * Writing back re-enters afterTextChanged, and mResult, the last text written, ends that second
 * call early. On a parse error the offending character is dropped instead, which re-enters the
 * method with the shorter text.
 */
package fenverio.matchstars.Uteis;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.ParseException;

public class MaskedWatcher implements TextWatcher {

    private String mMask;

    public MaskedWatcher(String mask) {
        mMask = mask;
    }

    String mResult = "";

    @Override
    public void afterTextChanged(Editable s) {

        String inputString = s.toString();
        String mask = mMask;

        if (inputString.equals(mResult)) {
            return;
        }

        String textoTemp;

        MaskedFormatter formatter;
        try {
            formatter = new MaskedFormatter(mask);
            formatter.setValueContainsLiteralCharacters(false);
            // Unfilled mask positions come out as character code 1, and the text is cut at the
            // first one. With no unfilled position, indexOf gives -1, substring throws, and the
            // whole formatted text is kept.
            formatter.setPlaceholderCharacter((char) 1);
            String result = formatter.valueToString(inputString);
            inputString = result;
            try {
                int pos = result.indexOf((char) 1);
                result = result.substring(0, pos);
                try {
                    // Drops a last character that equals the mask character at the same index: a
                    // cut text of length 3 whose last character matches mask.charAt(2) keeps 2
                    // characters. An empty cut text makes charAt(-1) throw and is left as is.
                    if (result.charAt(result.length() - 1) == mask.charAt(result.length() - 1)) {
                        result = result.substring(0, result.length() - 1);
                    }
                } catch (Exception e) {
                    // nothing to trim
                }

            } catch (Exception e) {
                result = inputString;
            }
            mResult = result;
            s.replace(0, s.length(), result);

        } catch (java.text.ParseException e) {

            textoTemp = s.toString();
            textoTemp = removeCharAt(textoTemp, e.getErrorOffset());

            s.replace(0, s.length(), textoTemp);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public static String removeCharAt(String s, int pos) {
        StringBuffer buf = new StringBuffer(s.length() - 1);
        buf.append(s.substring(0, pos)).append(s.substring(pos + 1));
        return buf.toString();
    }
}
