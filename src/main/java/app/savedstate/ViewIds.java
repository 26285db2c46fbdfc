/*
 * Holds the view tag id under which a view stores its saved-state registry owner.
 */
package app.savedstate;

import com.lorsanor.loancalculator.R;

public abstract class ViewIds {
    public static final int savedStateOwnerTag;

    static {
        savedStateOwnerTag = R.id.view_tree_saved_state_owner;
    }
}
