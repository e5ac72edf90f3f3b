/*
 * Handles taps, long presses and taps outside the cards of a NotificationList. A long press marks
 * a card as selected: it fades out the card's overlay, shows its logo/manage/info layout and wires
 * its info, manage and dismiss buttons. The selected card is kept in the list's
 * selectedNotification. While a card is selected, a tap on a different card only clears the
 * selection. With none selected, a tap opens the notification's app, the dialer for the two phone
 * packages, or the full list for the null link entry. Dismiss deletes the card's reminder, logs
 * the event and offers an undo; in the condensed layout it also drops the card from the list.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.FrameLayout;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.ReminderListEvent;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderActivity;
import seldera.cardiff.ac.uk.boomerang.shims.RecyclerItemClickListener;

import java.util.Calendar;
import java.util.Objects;

class OnNotificationTappedListener implements RecyclerItemClickListener.OnItemClickListener {
    final NotificationList list;
    private Context context;
    /**
     * Taken from the constructor's context for the launch-intent lookups in onItemClick.
     */
    private PackageManager packageManager;

    public OnNotificationTappedListener(
            NotificationList list,
            Context context
    ) {
        this.list = list;
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public void onItemClick(View view, int position) {
        Logger.printLine("onItemClick");

        // A selection turns the next tap into deselection rather than a launch, even on a
        // different card.
        if (list.selectedNotification != null) {
            // check if tapped a different item
            if (!list.selectedNotification.equals(view)) {
                // we unselect
                Logger.printLine("  unselecting");
                // The unselected look is manage/info hidden and the overlay shown.
                list.selectedNotification.findViewById(R.id.layout_logo_manage_info).setVisibility(View.GONE);
                list.selectedNotification.findViewById(R.id.card_content_overlay_selected).setVisibility(View.VISIBLE);
                list.selectedNotification = null;
            } // otherwise the current view stays selected
        } else { // we start the app as usual
            // The pressed state is set before the launch and cleared after it.
            view.setPressed(true);
            // A null entry is the trailing link row of a limited list.
            if (list.notificationAdapter.notifications.get(position) != null) {
                String tappedAppPackage = list.notificationAdapter.notifications.get(position).meta.pk;

                // Both phone packages open the dialer instead of their own launch intent, with
                // NEW_TASK set on that intent.
                if ((Objects.equals(tappedAppPackage, "com.android.server.telecom")) || (Objects.equals(tappedAppPackage, "com.android.phone"))) {
                    Intent phoneIntent = new Intent();
                    phoneIntent.setAction(Intent.ACTION_DIAL);
                    phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    list.startActivity(phoneIntent);
                } else {
                    // A package with no launch activity opens nothing.
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(tappedAppPackage);
                    if (launchIntent != null) list.startActivity(launchIntent);
                }
            } else { // if it's a link
                ((BoomerangActivity) list.getParentFragment().getActivity()).currentFragmentToShow = R.id.app_bar_fragment_notification_list;
                ((BoomerangActivity) list.getParentFragment().getActivity()).showFragment();
            }
            view.setPressed(false);
        }
    }

    /**
     * Selects the long-pressed card and wires its buttons. If another card was selected, it fades
     * back to the unselected look at the same time; each animation takes 150 ms.
     */
    @Override
    public void onItemLongPress(final View view, final int position) {
        view.setPressed(true); // set to pressed look
        view.setPressed(false); // setting them to true and then back to false makes sure the ripple effect still happens

        // hide logo and unhide mange/info overlay
        if (list.selectedNotification != null) {
            final View previous = list.selectedNotification;
            previous
                    .findViewById(R.id.layout_logo_manage_info)
                    .animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            previous
                                    .findViewById(R.id.layout_logo_manage_info)
                                    .setVisibility(View.GONE);
                            // Alpha is reset to 1 after hiding, so a later plain
                            // setVisibility(VISIBLE) shows the layout opaque rather than
                            // transparent.
                            previous
                                    .findViewById(R.id.layout_logo_manage_info)
                                    .setAlpha(1.0f);
                            previous
                                    .findViewById(R.id.card_content_overlay_selected)
                                    .setVisibility(View.VISIBLE);
                        }
                    });
        }
        // The new card's overlay fades out, and only then is manage/info shown; the alpha reset
        // after hiding has the same purpose as above.
        view
                .findViewById(R.id.card_content_overlay_selected)
                .animate()
                .alpha(0.0f)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view
                                .findViewById(R.id.card_content_overlay_selected)
                                .setVisibility(View.GONE);
                        view
                                .findViewById(R.id.card_content_overlay_selected)
                                .setAlpha(1.0f);
                        view
                                .findViewById(R.id.layout_logo_manage_info)
                                .setVisibility(View.VISIBLE);
                    }
                });

        // set info listener to go to reminder activity
        final FrameLayout viewButtonInfo = (FrameLayout) view.findViewById(R.id.card_button_info);
        // Listeners are attached only when none exists. Each one reads the card's position when it
        // is tapped, since the card may have moved or been reused since the long press.
        if (
                (viewButtonInfo.getVisibility() == View.VISIBLE) &&
                        (!viewButtonInfo.hasOnClickListeners())
                ) {
            // Info and manage both open ReminderActivity with the notification key as "nKey"; they
            // differ only in the log line.
            viewButtonInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.printLine("Launching reminder activity");
                    int position = list.recyclerView.getChildAdapterPosition(view);

                    list.startActivity(
                            new Intent(
                                    list.getContext(),
                                    ReminderActivity.class
                            )
                                    .putExtra(
                                            "nKey",
                                            BoomerangConfig.getKeyForBoomerangdNotification(list.notificationAdapter.notifications.get(position))
                                    )
                    );
                }
            });
        }

        // set manage listener to go to reminder activity
        final FrameLayout viewButtonManage = (FrameLayout) view.findViewById(R.id.card_button_manage);
        if (
                (viewButtonManage.getVisibility() == View.VISIBLE) &&
                        (!viewButtonManage.hasOnClickListeners())
                ) {
            viewButtonManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.printLine("Launching reminder activity, manage");
                    int position = list.recyclerView.getChildAdapterPosition(view);

                    list.startActivity(
                            new Intent(
                                    list.getContext(),
                                    ReminderActivity.class
                            )
                                    .putExtra(
                                            "nKey",
                                            BoomerangConfig.getKeyForBoomerangdNotification(list.notificationAdapter.notifications.get(position))
                                    )
                    );
                }
            });
        }

        // set dismiss/restore listeners
        final FrameLayout viewButtonDismiss = (FrameLayout) view.findViewById(R.id.card_button_dismiss);
        if (
                (viewButtonDismiss.getVisibility() == View.VISIBLE) &&
                        (!viewButtonDismiss.hasOnClickListeners())
                ) {
            viewButtonDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is read at tap time and is also the slot this dismiss's UNDO
                    // refreshes.
                    int position = list.recyclerView.getChildAdapterPosition(view);
                    list.purgatoriedPosition = position;
                    // The reminder is parked in the shared purgatoriedReminder for UNDO. It is
                    // null when the notification has none; then no removal event is logged, but
                    // the delete below still runs.
                    list.purgatoriedReminder = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).read(
                            BoomerangConfig.getKeyForBoomerangdNotification(list.notificationAdapter.notifications.get(position))
                    );

                    if (list.purgatoriedReminder != null) {
                        long dateInMillis = Calendar.getInstance().getTimeInMillis();
                        BookRegistry.getBook(
                                BoomerangConfig.getBookNameForLogging("rlist")
                        ).write(
                                String.valueOf(dateInMillis),
                                new ReminderListEvent(
                                        ReminderListEvent.REMINDER_REMOVED,
                                        dateInMillis,
                                        list.purgatoriedReminder
                                )
                        );
                    }

                    // Runs whether or not a reminder was found.
                    BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).delete(
                            BoomerangConfig.getKeyForBoomerangdNotification(list.notificationAdapter.notifications.get(position))
                    );

                    // hide reminder icon
                    view.findViewById(R.id.card_content_image_reminder).setVisibility(View.INVISIBLE);

                    // hide manage/info layout
                    view.findViewById(R.id.layout_logo_manage_info).setVisibility(View.GONE);

                    // show the overlay again
                    view.findViewById(R.id.card_content_overlay_selected).setVisibility(View.VISIBLE);

                    // hide manage and dismiss buttons
                    view.findViewById(R.id.card_button_manage).setVisibility(View.GONE);
                    view.findViewById(R.id.card_button_dismiss).setVisibility(View.GONE);

                    // show info button
                    view.findViewById(R.id.card_button_info).setVisibility(View.VISIBLE);

                    Logger.printLine("Removing reminder");
                    Snackbar
                            .make(list.rootView, "Reminder removed", Snackbar.LENGTH_LONG)
                            .setAction("UNDO", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    long dateInMillis = Calendar.getInstance().getTimeInMillis();
                                    // UNDO reads the shared purgatoriedReminder when tapped, so a
                                    // swipe or another dismiss in between changes what is written
                                    // back. The reminder goes back under its own nk field, not a
                                    // key recomputed from the notification. If it is null, nothing
                                    // is restored, but the card or list is still refreshed.
                                    if (list.purgatoriedReminder != null) {
                                        BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(list.purgatoriedReminder.nk, list.purgatoriedReminder);
                                        BookRegistry.getBook(
                                                BoomerangConfig.getBookNameForLogging("rlist")
                                        ).write(
                                                String.valueOf(dateInMillis),
                                                new ReminderListEvent(
                                                        ReminderListEvent.REMINDER_UNDO_REMOVE,
                                                        dateInMillis,
                                                        list.purgatoriedReminder
                                                )
                                        );
                                    }
                                    // Rebinding the card restores its reminder icon and buttons to
                                    // match the store. The condensed layout dropped the card, so
                                    // there the list is loaded again.
                                    if (list.getMainLayout() == R.layout.fragment_boomerang_notifications_condensed) {
                                        list.loadAppropriateLayout();
                                    } else {
                                        list.notificationAdapter.notifyItemChanged(position);
                                    }
                                }
                            })
                            .show();

                    // In the condensed layout the dismissed card leaves the list at once, and the
                    // layout switches to empty if it was the last one.
                    if (list.getMainLayout() == R.layout.fragment_boomerang_notifications_condensed) {
                        list.notificationAdapter.notifications.remove(position);
                        list.notificationAdapter.notifyItemRemoved(position);
                        list.replaceLayoutIfNowEmptyOrNowNotEmpty();
                    }
                }
            });
        }

        // Recorded after the buttons are wired, so the next tap or long press treats this card as
        // the selected one.
        list.selectedNotification = view;
    }

    @Override
    public void onTapOutsideOfItems() {
        Logger.printLine("onTapOutsideOfItems");
        if (list.selectedNotification != null) {
            list.rootView.setPressed(true);
            list.rootView.setPressed(false);
            list.selectedNotification.findViewById(R.id.layout_logo_manage_info).setVisibility(View.GONE);
            list.selectedNotification.findViewById(R.id.card_content_overlay_selected).setVisibility(View.VISIBLE);
            list.selectedNotification = null;
        }
    }
}
