// Stand-in for Zendesk Guide's ViewArticleActivity: there is no help centre here, so show() starts
// nothing.
package zendesk.support.guide;

import android.content.Context;

public class ViewArticleActivity {
    public static Builder builder(long articleId) {
        return new Builder();
    }

    public static final class Builder {
        public void show(Context context) {
        }
    }
}
