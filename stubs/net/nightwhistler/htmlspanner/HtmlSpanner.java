/* Stand-in for the HtmlSpanner library, which cannot be had here: hands the HTML on to android.text.Html. */
package net.nightwhistler.htmlspanner;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class HtmlSpanner {
    @SuppressWarnings("deprecation")
    public Spannable fromHtml(String html) {
        return new SpannableStringBuilder(Html.fromHtml(html));
    }
}
