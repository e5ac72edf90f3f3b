/*
 * Renders stored notifications as RecyclerView rows, shaping each card by its style code: big
 * picture, big text, inbox, or plain for any other code. Each bind first resets the recycled
 * holder and then fills the title, body views, footer, app icon, time and reminder markers.
 * getItemViewType chooses the row type: with a non-null limit, the row at exactly that index gets
 * a link-footer holder in place of a notification holder. The adapter holds the list reference
 * directly, setNotifications swaps it, and the reminders book is checked on every bind.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationContent.BigPictureNotificationContent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationContent.BigTextStyleNotificationContent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationContent.InboxStyleNotificationContent;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.holders.MoreNotificationsLinkHolder;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.holders.NotificationHolder;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_NOTIFICATION = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    public List<StorableNotification> notifications;
    private Context context;
    /**
     * Null means no row is typed as a footer; with 5, only index 5 is.
     */
    private Integer limit;
    /**
     * Fetched once here and reused for every icon lookup during binding.
     */
    private PackageManager packageManager;

    public NotificationAdapter(Context context, ArrayList<StorableNotification> notifications, Integer limit) {
        this.context = context;
        // The caller's list reference is kept as is, so later changes the caller makes to that
        // list appear on the next bind.
        this.notifications = notifications;
        this.limit = limit;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Swaps the list without notifying the RecyclerView; a null argument throws when the log line
     * reads its size.
     */
    public void setNotifications(ArrayList<StorableNotification> notifications) {
        this.notifications = notifications;
        Logger.printLine("Setting notifications: "+notifications.size());
    }

    /**
     * Holders are recycled, and each bind adds body views and reveals one set of reminder layouts,
     * so without this reset old text views would pile up and markers from a previous notification
     * would remain.
     */
    private void resetNotificationHolder(NotificationHolder notificationHolder) {
        // Reset the layouts
        // Remove all views in the layout
        notificationHolder.notificationBody.removeAllViews();
        notificationHolder.notificationBigPicture.setVisibility(View.GONE);
        notificationHolder.notificationFooter.setVisibility(View.VISIBLE);
        notificationHolder.notificationFooterText.setText("");
        notificationHolder.notificationFooterSideInfo.setVisibility(View.GONE);
        notificationHolder.notificationFooterSideInfo.setText("");
        notificationHolder.notificationBodySideInfo.setVisibility(View.GONE);
        notificationHolder.notificationBodySideInfo.setText("");
        notificationHolder.notificationTime.setText("");

        notificationHolder.reminderSetFlag.setVisibility(View.GONE);
        notificationHolder.notificationUnderRoot.findViewById(R.id.layout_under_left_swipe_back).setVisibility(View.GONE);
        notificationHolder.notificationUnderRoot.findViewById(R.id.layout_under_left_swipe_back_reminder).setVisibility(View.GONE);
        notificationHolder.notificationUnderRoot.findViewById(R.id.layout_under_left_swipe_back_set_reminder).setVisibility(View.GONE);
    }

    private void showNotificationHolder(NotificationHolder notificationHolder, int position) {
        // A null entry skips all the filling below, leaving the holder in its reset, blank state.
        StorableNotification aNotification = notifications.get(position);
        int notificationTextColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationTextColor =
                    context.getResources().getColor(R.color.notificationTextColour, context.getTheme());
        } else {
            notificationTextColor =
                    context.getResources().getColor(R.color.notificationTextColour);
        }

        if(aNotification != null) {

            // Set the notification title
            CharSequence title;
            // Style 1: big text, 2: big picture, 3: inbox
            switch(aNotification.meta.st) {
                case 2:
                    notificationHolder.notificationContentTitle.setText(aNotification.content.tt);

                    notificationHolder.notificationBigPicture.setVisibility(View.VISIBLE);
                    BigPictureNotificationContent bigPictureContent =
                            (BigPictureNotificationContent) aNotification.content;

                    // Without picture bytes the card falls back to text: the first entry of t, or
                    // an apology message when t is null or empty.
                    if(bigPictureContent.pic != null) {
                        byte[] img = bigPictureContent.pic;
                        notificationHolder.notificationBigPicture.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
                    } else {
                        // If there's a problem with the image, display the text
                        TextView expandedNotificationTextView = new TextView(context);
                        if(aNotification.content.t != null && aNotification.content.t.length > 0)
                            expandedNotificationTextView.setText(aNotification.content.t[0]);
                        else
                            expandedNotificationTextView.setText(
                                    "Sorry! The notification content could not be saved");

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            expandedNotificationTextView.setTextAppearance(
                                    R.style.NotificationSubContentText_Style
                            );
                        } else {
                            expandedNotificationTextView.setTextAppearance(
                                    context,
                                    R.style.NotificationSubContentText_Style
                            );
                        }

                        notificationHolder.notificationBody.addView(expandedNotificationTextView);
                    }

                    // Hide footer layout
                    notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.GONE);
                    break;
                case 1:
                    BigTextStyleNotificationContent bigTextContent =
                            (BigTextStyleNotificationContent) aNotification.content;

                    // The title prefers tb and falls back to tt when tb is null or empty.
                    title = bigTextContent.tb;
                    if(title == null || title.equals(""))
                        title = bigTextContent.tt;

                    notificationHolder.notificationContentTitle.setText(title);

                    // Add the body of the big text notification
                    TextView expandedNotificationTextView = new TextView(context);
                    // The body is capped at seven lines and cut with an ellipsis at the end.
                    expandedNotificationTextView.setMaxLines(7);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        expandedNotificationTextView.setTextAppearance(
                                R.style.NotificationSubContentText_Style
                        );
                    } else {
                        expandedNotificationTextView.setTextAppearance(
                                context,
                                R.style.NotificationSubContentText_Style
                        );
                    }

                    expandedNotificationTextView.setEllipsize(TextUtils.TruncateAt.END);

                    // CONTENT
                    if(bigTextContent.txb == null || bigTextContent.txb.toString().equals("")) {
                        if(aNotification.content.t != null && aNotification.content.t.length > 0)
                            expandedNotificationTextView.setText(aNotification.content.t[0]);
                    } else {
                        expandedNotificationTextView.setText(bigTextContent.txb);
                    }
                    if(expandedNotificationTextView.getText() == null
                            || expandedNotificationTextView.getText().length() == 0) {
                        expandedNotificationTextView.setText(
                                "Sorry! The notification content could not be saved");
                    }

                    notificationHolder.notificationBody.addView(expandedNotificationTextView);

                    // Hide footer layout
                    notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.GONE);

                    // FOOTER
                    if(bigTextContent.m != null && !bigTextContent.m.equals("")) {
                        notificationHolder.notificationFooterText.setText(bigTextContent.m);
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                    } else if(bigTextContent.s != null && !bigTextContent.s.equals("")) {
                        notificationHolder.notificationFooterText.setText(bigTextContent.s);
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                    }

                    // FOOTER SIDE INFO
                    if(!notificationHolder.notificationFooterText.getText().equals("")) {
                        if (bigTextContent.i != null && !bigTextContent.i.equals("")) {
                            notificationHolder.notificationFooterSideInfo.setVisibility(View.VISIBLE);
                            notificationHolder.notificationFooterSideInfo.setText(bigTextContent.i);
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                        } else if (aNotification.meta.e > 0) {
                            notificationHolder.notificationFooterSideInfo.setVisibility(View.VISIBLE);
                            notificationHolder.notificationFooterSideInfo.setText(String.valueOf(aNotification.meta.e));
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 3:
                    InboxStyleNotificationContent inboxStyleNotificationContent =
                            (InboxStyleNotificationContent) aNotification.content;
                    title = inboxStyleNotificationContent.tb;
                    if(title == null || title.equals(""))
                        title = inboxStyleNotificationContent.tt;
                    notificationHolder.notificationContentTitle.setText(title);

                    // Add an item for each line in the notification
                    if(aNotification.content.t != null && aNotification.content.t.length != 0) {
                        for (CharSequence line: aNotification.content.t) {
                            TextView textView = new TextView(context);
                            textView.setSingleLine(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                textView.setTextAppearance(
                                        R.style.NotificationSubContentText_Style);
                            } else {
                                textView.setTextAppearance(
                                        context, R.style.NotificationSubContentText_Style);
                            }
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setText(line);
                            notificationHolder.notificationBody.addView(textView);
                        }
                    } else {
                        TextView textView = new TextView(context);
                        textView.setText("Sorry! The notification content could not be saved");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            textView.setTextAppearance(
                                    R.style.NotificationSubContentText_Style);
                        } else {
                            textView.setTextAppearance(
                                    context, R.style.NotificationSubContentText_Style);
                        }
                        notificationHolder.notificationBody.addView(textView);
                    }

                    // Hide footer layout
                    notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.GONE);

                    // FOOTER
                    if(inboxStyleNotificationContent.m != null && !inboxStyleNotificationContent.m.equals("")) {
                        notificationHolder.notificationFooterText.setText(inboxStyleNotificationContent.m);
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                    } else if(inboxStyleNotificationContent.s != null && !inboxStyleNotificationContent.s.equals("")) {
                        notificationHolder.notificationFooterText.setText(inboxStyleNotificationContent.s);
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                    }

                    // FOOTER SIDE INFO
                    if(!notificationHolder.notificationFooterText.getText().equals("")) {
                        if (inboxStyleNotificationContent.i != null && !inboxStyleNotificationContent.i.equals("")) {
                            notificationHolder.notificationFooterSideInfo.setVisibility(View.VISIBLE);
                            notificationHolder.notificationFooterSideInfo.setText(inboxStyleNotificationContent.i);
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                        } else if (aNotification.meta.e > 0) {
                            notificationHolder.notificationFooterSideInfo.setVisibility(View.VISIBLE);
                            notificationHolder.notificationFooterSideInfo.setText(String.valueOf(aNotification.meta.e));
                            notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    // Plain layout for any style code other than 1, 2 or 3.
                    notificationHolder.notificationContentTitle.setText(aNotification.content.tt);

                    // Add the body of the notification
                    TextView normalTextView = new TextView(context);

                    // CONTENT
                    if(aNotification.content.t != null && aNotification.content.t.length > 0 && aNotification.content.t[0] != null)
                        normalTextView.setText(aNotification.content.t[0]);
                    else
                        normalTextView.setText(
                                "Sorry! The notification content could not be saved");

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        normalTextView.setTextAppearance(
                                R.style.NotificationSubContentText_Style
                        );
                    } else {
                        normalTextView.setTextAppearance(
                                context,
                                R.style.NotificationSubContentText_Style
                        );
                    }

                    notificationHolder.notificationBody.addView(normalTextView);

                    // BODY SIDE INFO
                    if(aNotification.content.i != null && !aNotification.content.i.equals("")) {
                        notificationHolder.notificationBodySideInfo.setVisibility(View.VISIBLE);
                        notificationHolder.notificationBodySideInfo.setText(aNotification.content.i);
                    }

                    // Hide footer layout
                    notificationHolder.itemView.findViewById(R.id.notification_footer).setVisibility(View.GONE);
                    break;
            }

            // Set the notification icon
            try {
                // The icon comes from the app named by meta.pk; if that package isn't installed,
                // the system default app icon is shown, using the themed getDrawable overload on
                // Lollipop and later.
                android.content.pm.ApplicationInfo appInfo =
                        packageManager.getApplicationInfo(aNotification.meta.pk, 0);
                Drawable icon = appInfo.loadIcon(packageManager);
                notificationHolder.notificationLargeIcon.setImageDrawable(icon);
            } catch(PackageManager.NameNotFoundException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationHolder.notificationLargeIcon.setImageDrawable(context.getResources()
                            .getDrawable(android.R.mipmap.sym_def_app_icon, context.getTheme()));
                } else {
                    notificationHolder.notificationLargeIcon.setImageDrawable(context.getResources()
                            .getDrawable(android.R.mipmap.sym_def_app_icon));
                }
            }

            // Set notification time/date
            if(aNotification.meta.sw && aNotification.meta.w>0)
            {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(aNotification.meta.w);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM HH:mm");
                    notificationHolder.notificationTime.setText(formatter.format(calendar.getTime()));
                } catch(Exception e) {
                    // DO NOTHING
                }
            }

            // Handle reminders
            if(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS)
                    .exist(BoomerangConfig.getKeyForBoomerangdNotification(aNotification))) {
                notificationHolder.reminderSetFlag.setVisibility(View.VISIBLE);
                notificationHolder.notificationUnderRoot.findViewById(R.id.layout_under_left_swipe_back)
                        .setVisibility(View.VISIBLE);
                notificationHolder.notificationUnderRoot.findViewById(R.id.layout_under_left_swipe_back_reminder)
                        .setVisibility(View.VISIBLE);
            } else {
                notificationHolder.notificationUnderRoot.findViewById(R.id.layout_under_left_swipe_back_set_reminder)
                        .setVisibility(View.VISIBLE);
            }
        }
    }

    private void showMoreNotificationsLinkHolder(RecyclerView.ViewHolder holder) {

    }

    @Override
    public int getItemCount() {
        // A null list shows no rows and does not throw.
        return this.notifications == null ? 0 : this.notifications.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        // The holder's type matches what onCreateViewHolder built for getItemViewType, so each
        // cast is to the class created for that type.
        switch(genericHolder.getItemViewType()) {
            case VIEW_TYPE_NOTIFICATION:
                NotificationHolder notificationHolder = (NotificationHolder) genericHolder;
                // Reset has to come before show, because show only adds views and reveals them.
                resetNotificationHolder(notificationHolder);
                showNotificationHolder(notificationHolder, position);
                break;
            case VIEW_TYPE_FOOTER:
                showMoreNotificationsLinkHolder(genericHolder);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unknown types fall through to a notification holder.
        switch(viewType) {
            case VIEW_TYPE_FOOTER:
                return new MoreNotificationsLinkHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_more_link_footer,
                             parent, false));
            case VIEW_TYPE_NOTIFICATION:
            default:
                return new NotificationHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.notifications,
                             parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With limit 5 and seven notifications, index 5 is the footer row and indexes 0 to 4 and 6
        // are notification rows; with five or fewer items, index 5 is never reached, so no footer
        // appears.
        return (limit != null && position == limit)? VIEW_TYPE_FOOTER : VIEW_TYPE_NOTIFICATION;
    }
}
