/*
 * Handles left and right swipes on the cards of a NotificationList, removing the swiped
 * notification with an undo. A swipe deletes the notification, and any reminder stored under the
 * same key, from their books. It then logs the removal events, updates the adapter in place and
 * shows the persistent notification again. The removed item, its reminder and its position are
 * parked in the list's purgatoried fields, which the Snackbar's UNDO action writes back. In a
 * limited list, both the swipe and the undo reread the book through getNotifications to keep the
 * limit of real items and to add or drop the trailing null link. While a card moves, a red band is
 * painted behind it.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.NotificationListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.ReminderListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.PersistentBoomerangNotification;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.holders.MoreNotificationsLinkHolder;

import java.util.ArrayList;
import java.util.Calendar;

class OnNotificationSwipedListener extends ItemTouchHelper.SimpleCallback {
    final NotificationList list;

    public OnNotificationSwipedListener(final NotificationList list, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.list = list;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // getSwipeDirs decides which rows can be swiped at all.
        int swipeDirs = getSwipeDirs(recyclerView, viewHolder);
        // The swipe state gets every allowed direction, and the idle state gets only the right
        // one. No drag flags are returned, so drags never start.
        return (
                makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, swipeDirs & ItemTouchHelper.RIGHT) |
                        makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, swipeDirs)
        );
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // don't allow notifications to be swiped away if they're:
        //  - "show more..." notification at the bottom of the list
        if (
                viewHolder instanceof MoreNotificationsLinkHolder
                )
            return 0;
        else
            return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // Ten times the default escape velocity, so a fling must be much faster to dismiss a card
        // that has not passed the swipe threshold.
        return super.getSwipeEscapeVelocity(defaultValue) * 10;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A card must be moved three quarters of its width to count as swiped when released
        // without a fling.
        return 0.75f;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // Raises the velocity cap by the same factor of ten, so the faster flings demanded above
        // can still register.
        return super.getSwipeVelocityThreshold(defaultValue) * 10;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only swipes are drawn; in any other action state neither the red band nor the default
        // translation is drawn.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // get the stuff that will be disappearing
            View itemView = viewHolder.itemView;

            // if the item has been swiped all the way away, don't draw anything (so it doesn't jump back)
            if (dX != itemView.getRight() && dX != -itemView.getRight()) {
                Paint paint = new Paint();

                // set colour of the red region (if API >= 23)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    paint.setColor(list.getResources().getColor(R.color.red, list.getContext().getTheme()));
                else
                    paint.setColor(list.getResources().getColor(R.color.red));

                // draw the region exposed as the card is shifted
                if (dX > 0)
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), paint);
                else
                    c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), paint);

                // proceed to default
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reached only through a drag, which the movement flags never allow.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // Ignores a swipe on the link row: in a limited list with more items than the limit, the
        // last position is the null link. Example: a limit of 3 with 4 items returns here for
        // position 3.
        if (
                (list.notificationLimit != null) &&
                        (list.recyclerView.getAdapter().getItemCount() > list.notificationLimit) &&
                        (
                                (viewHolder.getAdapterPosition() == (list.recyclerView.getAdapter().getItemCount() - 1))
                        )
                ) return;


        final int position = viewHolder.getAdapterPosition(); // get the position from the ViewHolder

        list.purgatoriedNotification = list.notificationAdapter.notifications.get(position); // will be kept here just in case the user taps undo
        list.purgatoriedPosition = position;
        // The reminder shares the notification's key. It is null when there is none, which skips
        // the reminder delete and its log below.
        list.purgatoriedReminder = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).read(
                BoomerangConfig.getKeyForBoomerangdNotification(list.purgatoriedNotification)
        );

        // The adapter is updated in place rather than reloaded, so later cards shift up by one
        // position.
        list.notificationAdapter.notifications.remove(position);
        list.notificationAdapter.notifyItemRemoved(position);

        // One timestamp serves as both the log key and the event time for every event of this
        // swipe.
        long dateInMillis = Calendar.getInstance().getTimeInMillis();
        String notificationKey = BoomerangConfig.getKeyForBoomerangdNotification(list.purgatoriedNotification);
        BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).delete(
                notificationKey
        );
        BookRegistry.getBook(
                BoomerangConfig.getBookNameForLogging("nlist")
        ).write(
                String.valueOf(dateInMillis),
                new NotificationListEvent(
                        NotificationListEvent.NOTIFICATION_REMOVED,
                        dateInMillis,
                        notificationKey
                )
        );
        // Reminder events use REMINDER_REMOVED on removal and REMINDER_UNDO_REMOVE on restore. The
        // dismiss button in OnNotificationTappedListener uses the same codes.
        if (list.purgatoriedReminder != null) {
            BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).delete(notificationKey);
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

        // Shown again after the books change.
        PersistentBoomerangNotification.show(
                list.context,
                PersistentBoomerangNotification.getInstance(list.context)
        );

        // Refills the limited list from a synchronous reread of the book. Example with limit 3:
        // [a,b,c,link] over 4 stored, swiping b gives [a,c,link]. The reread [a,c,d] has 3 items,
        // so d goes in at index 2; since 3 is not above the limit, the link is dropped, leaving
        // [a,c,d]. With 5 stored, the reread [a,c,d,null] has 4 entries, so d is inserted and the
        // link stays.
        if (list.notificationLimit != null) {
            final ArrayList<StorableNotification> notifications = list.getNotifications();
            if (notifications.size() >= list.notificationLimit) {
                list.notificationAdapter.notifications.add(list.notificationLimit - 1, notifications.get(list.notificationLimit - 1));
                list.notificationAdapter.notifyItemInserted(list.notificationLimit - 1);
            }

            // remove the link to the list view if there's only the required number of notifications
            if (
                    (notifications.size() <= list.notificationLimit) &&
                            (list.notificationAdapter.notifications.indexOf(null) != -1)
                    ) {
                list.notificationAdapter.notifications.remove(null);
                // After the refill the link sits at index limit, so that position is reported as
                // removed.
                list.notificationAdapter.notifyItemRemoved(list.notificationLimit);
            }
        }

        // Switches to the empty layout if this removed the last card.
        list.replaceLayoutIfNowEmptyOrNowNotEmpty();

        Snackbar
                .make(list.rootView, "Notification removed", Snackbar.LENGTH_LONG)
                .setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // UNDO reads the shared purgatoried fields when tapped, not values
                        // captured at swipe time, so a later swipe or reminder dismiss changes
                        // what is restored.
                        if (list.purgatoriedNotification != null) {
                            long dateInMillis = Calendar.getInstance().getTimeInMillis();
                            final String notificationKey = BoomerangConfig.getKeyForBoomerangdNotification(list.purgatoriedNotification);
                            // Writes back under the same key, restoring the book entry and, below,
                            // the reminder.
                            BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).write(
                                    notificationKey,
                                    list.purgatoriedNotification
                            );
                            BookRegistry.getBook(
                                    BoomerangConfig.getBookNameForLogging("nlist")
                            ).write(
                                    String.valueOf(dateInMillis),
                                    new NotificationListEvent(
                                            NotificationListEvent.NOTIFICATION_UNDO_REMOVE,
                                            dateInMillis,
                                            notificationKey
                                    )
                            );
                            if (list.purgatoriedReminder != null) {
                                BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(
                                        BoomerangConfig.getKeyForBoomerangdNotification(list.purgatoriedNotification),
                                        list.purgatoriedReminder
                                );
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
                            // Reinserts at the original position. In a limited list this can push
                            // one card past the limit, which the next block removes.
                            list.notificationAdapter.notifications.add(list.purgatoriedPosition, list.purgatoriedNotification);
                            list.notificationAdapter.notifyItemInserted(list.purgatoriedPosition);

                            // Example with limit 3 and 4 stored after undo: [a,c,d] becomes
                            // [a,b,c,d]. The reread has 4 entries including its link, so d at
                            // index 3 is removed and a link is appended, giving [a,b,c,link]. With
                            // 5 stored, the link already exists and only d is removed.
                            if (list.notificationLimit != null) {
                                final ArrayList<StorableNotification> notifications = list.getNotifications();

                                if (notifications.size() > list.notificationLimit) {
                                    list.notificationAdapter.notifications.remove((int) list.notificationLimit);
                                    list.notificationAdapter.notifyItemRemoved(list.notificationLimit);
                                }

                                // add the link to the list view if there's more than the required number of notifications
                                if (
                                        (notifications.size() > list.notificationLimit) &&
                                                (list.notificationAdapter.notifications.indexOf(null) == -1)
                                        ) {
                                    list.notificationAdapter.notifications.add(null);
                                    list.notificationAdapter.notifyItemInserted(list.notificationLimit);
                                }
                            }

                            // A size of one means the restored card is the only item, so the empty
                            // layout was showing and a full reload switches back to the list.
                            if (list.notificationAdapter.notifications.size() == 1) {
                                // it was the empty view that was showing

                                list.loadAppropriateLayout();
                            } else {
                                list.replaceLayoutIfNowEmptyOrNowNotEmpty();
                            }

                            PersistentBoomerangNotification.show(
                                    list.getContext(),
                                    PersistentBoomerangNotification.getInstance(list.getContext())
                            );
                        }
                    }
                })
                .show();
    }
}
