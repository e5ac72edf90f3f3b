/*
 * RecyclerView row holder for one notification card. The constructor looks up each subview of the
 * row by id a single time and keeps it in a public field. The adapter can then fill the title,
 * time, icons, body and footer on every bind without searching the view tree again.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import seldera.cardiff.ac.uk.boomerang.R;

public class NotificationHolder extends RecyclerView.ViewHolder {

    public RelativeLayout notificationRoot;

    public RelativeLayout notificationUnderRoot;

    public RelativeLayout reminderSetFlag;

    public ImageView notificationLargeIcon;
    public TextView notificationContentTitle;
    public TextView notificationTime;
    public ImageView notificationBigPicture;

    public LinearLayout notificationBody;
    public TextView notificationBodySideInfo;

    public LinearLayout notificationFooter;
    public TextView notificationFooterText;
    public TextView notificationFooterSideInfo;

    /**
     * Each lookup is cast to the widget type the layout is expected to use. An id whose view has
     * another type throws ClassCastException here, and an id absent from the row leaves its field
     * null.
     */
    public NotificationHolder(final View itemView) {
        super(itemView);

        notificationRoot = (RelativeLayout) itemView.findViewById( R.id.notification_root );
        notificationUnderRoot = (RelativeLayout) itemView.findViewById( R.id.notification_under );

        reminderSetFlag = (RelativeLayout) itemView.findViewById( R.id.reminder_set_flag );

        notificationLargeIcon = (ImageView) itemView.findViewById( R.id.notification_large_icon );
        notificationContentTitle = (TextView) itemView.findViewById( R.id.notification_content_title );
        notificationTime = (TextView) itemView.findViewById( R.id.notification_time );
        notificationBigPicture = (ImageView) itemView.findViewById( R.id.notification_big_picture );

        notificationBody = (LinearLayout) itemView.findViewById( R.id.notification_body );
        notificationBodySideInfo = (TextView) itemView.findViewById( R.id.notification_body_right_side_info );

        notificationFooter = (LinearLayout) itemView.findViewById( R.id.notification_footer );
        notificationFooterText = (TextView) itemView.findViewById( R.id.notification_footer_text );
        notificationFooterSideInfo = (TextView) itemView.findViewById( R.id.notification_footer_side_info );


    }
}
