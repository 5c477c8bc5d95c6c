/*
 * Wraps an InsertNewListAdapterInterface as an InsertNewListAdapter whose separator tag is a
 * SimpleHtcListItemSeparable with the constructor's text; DisplaySuggestionActvity passes the
 * parent contact id.
 */
package com.android.htccontacts.link;

import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;

public class InsertNewTagListAdapter extends InsertNewListAdapter {
    private String tagText = null;

    public InsertNewTagListAdapter(InsertNewListAdapterInterface mInsertNewListAdapterInterface, boolean UseSeparator,String type) {
        super(mInsertNewListAdapterInterface, UseSeparator);
        tagText = type;
    }

    protected HtcListItemSeparable getInsertViewTag() {
        return new SimpleHtcListItemSeparable(tagText);
    }

}
