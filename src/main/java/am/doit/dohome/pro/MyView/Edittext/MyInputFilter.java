/*
 * Keeps only the typed characters that each match a regular expression on their own, and drops
 * every other character from the inserted text.
 */
package am.doit.dohome.pro.MyView.Edittext;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyInputFilter implements InputFilter {

    private String mRegExp = "[a-zA-Z0-9\u4E00-\u9FA5]";
    public MyInputFilter(String aRegExp) {
        mRegExp = aRegExp;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String inputString = source.toString();

        // 只保留符合正则表达式的字符
        StringBuilder buf = new StringBuilder();
        for(int i=0;i<inputString.length();i++){
            char c = inputString.charAt(i);
            Pattern pattern = Pattern.compile(mRegExp);//正则表达式
            Matcher matcher = pattern.matcher(c+"");
            // Each character is tested alone as a one-character string, so the expression must
            // describe a single character; with the default class, typing "a-b" inserts "ab".
            if (matcher.matches()) {
                buf.append(c);
            }
        }
        // The built text always replaces the insertion, even when nothing was dropped.
        return buf;
    }
}
