// Stand-in for AndroidX AppCompat's Toolbar (AndroidX is not served here): the platform Toolbar under its name.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
