/*
 * RecyclerView row holder for the view-more link: the text view is found once when the holder is
 * made, so binding code reuses the field instead of searching the row again.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import seldera.cardiff.ac.uk.boomerang.R;

public class MoreNotificationsLinkHolder extends RecyclerView.ViewHolder {

    public TextView moreNotifications;

    public MoreNotificationsLinkHolder(View itemView) {
        super(itemView);

        moreNotifications = (TextView) itemView.findViewById(R.id.view_more_notifications);
    }
}
