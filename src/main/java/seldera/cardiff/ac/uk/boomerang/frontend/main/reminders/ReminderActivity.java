/*
 * Lets the user pick when a notification, identified by the "nKey" intent extra, comes back as a
 * reminder. onCreate loads the stored TimeReminder for that key, or builds a default for later
 * today, and checks the matching radio button. The radio listeners keep the reminder's tt and ts
 * in step with the choice, and the chosen-date path chains a date dialog into a time dialog
 * through the shared calendar field. Saving logs a created or modified event, writes the reminder
 * under the key and schedules its alarm through setReminder before the screen closes. The reminder
 * field is the state that every listener edits and that saveReminder reads.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.reminders;

import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.ReminderListEvent;
import seldera.cardiff.ac.uk.boomerang.utils.Utils;

import java.util.Calendar;

import static seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangOperationServiceHelpers.*;

public class ReminderActivity extends AppCompatActivity {

    /**
     * Shared by the date and time dialogs. It starts at the moment the screen opened; the date
     * dialog fills year, month and day, and the time dialog fills hour and minute. Reopening the
     * picker starts from the last values chosen.
     */
    Calendar calendar;

    RadioGroup timeGroup;

    /**
     * Kept so that a second date dialog is not opened while one is already showing.
     */
    DatePickerDialog datePickerDialog;

    TimeReminder reminder;

    private String reminderBook;

    private String notificationKey;

    private Context context;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_reminder);

        Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        context = getApplicationContext();
        calendar = Calendar.getInstance();
        // May be null when the extra is absent; the screen still builds a reminder, but
        // saveReminder then stores nothing.
        notificationKey = getIntent().getStringExtra("nKey" );
        Logger.printLine("Save reminder window for" + notificationKey);

        timeGroup = (RadioGroup)findViewById(R.id.reminder_time_group);
        // A stored reminder is edited in place; without one, a new one is built below. The
        // assignment throws if the stored value is not a TimeReminder.
        reminder = BookRegistry.getBook( BoomerangConfig.BOOK_REMINDERS).read( notificationKey);

        // Every timeGroup.check call in both branches runs before the change listener is attached
        // below. Restoring the saved choice therefore does not fire it, and the stored ts is kept
        // instead of being replaced by a new random time.
        if (reminder != null) {
            // has reminder
            {
                // tt checks the today, tomorrow or chosen-date button; the chosen-date button also
                // shows the stored time. Any other value checks no button.
                switch (reminder.tt) {
                    case TimeReminder.WHEN_LATER_TODAY: {
                        timeGroup.check(R.id.reminder_date_today);
                        break;
                    }
                    case TimeReminder.WHEN_LATER_TOMORROW: {
                        timeGroup.check(R.id.reminder_date_tomorrow);
                        break;
                    }
                    case TimeReminder.WHEN_SET: {
                        timeGroup.check(R.id.reminder_date_set);
                        Calendar reminderTime = Calendar.getInstance();
                        reminderTime.setTimeInMillis(reminder.ts);
                        ((TextView)findViewById(timeGroup.getCheckedRadioButtonId())).setText("At " + reminderTime.getTime().toString());
                        break;
                    }
                }
            }


        } else {
            // no reminder
            reminder = new TimeReminder();
            // The default is a random moment later today, matching the today button that gets
            // checked.
            reminder.nk = notificationKey;
            reminder.tt = TimeReminder.WHEN_LATER_TODAY;
            reminder.ts = ReminderHelpers.generateRandomTimeForToday().getTimeInMillis();
            timeGroup.check(R.id.reminder_date_today);
        }

        // Writes tt with the same mapping read above. Today and tomorrow draw a fresh random
        // time each time they are picked, replacing the previous one.
        timeGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId ) {
                switch ( checkedId ) {
                    case R.id.reminder_date_set: {
                        Logger.printLine("check set to set");
                        // ts stays as it was until a time is confirmed, so cancelling either
                        // dialog saves the new tt with the previous today or tomorrow time.
                        reminder.tt = TimeReminder.WHEN_SET;
                        if ( datePickerDialog == null || !datePickerDialog.isShowing() ){
                            setDatePicker();
                        }
                        break;
                    }
                    case R.id.reminder_date_tomorrow: {
                        reminder.tt = TimeReminder.WHEN_LATER_TOMORROW;
                        reminder.ts = ReminderHelpers.generateRandomTimeForTomorrow().getTimeInMillis();
                        break;
                    }
                    // Any unexpected id falls through to the today case.
                    default:
                    case R.id.reminder_date_today: {
                        reminder.tt = TimeReminder.WHEN_LATER_TODAY;
                        reminder.ts = ReminderHelpers.generateRandomTimeForToday().getTimeInMillis();
                        break;
                    }
                }
            }
        });

        ((RadioButton) findViewById( R.id.reminder_date_set )).setOnClickListener( new View.OnClickListener() {
            // Tapping the chosen-date button while it is unchecked fires the change listener
            // first, which opens the dialog, and then this listener, which sees it showing and
            // skips. Tapping it when it is already checked fires only this listener, so the date
            // can be picked again.
            @Override
            public void onClick( View view ) {
                if ( datePickerDialog == null || !datePickerDialog.isShowing() ){
                    setDatePicker();
                }
            }
        });

        // The screen closes after the save call even when saveReminder returns early without
        // storing anything.
        findViewById( R.id.reminder_date_save ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                saveReminder();
                finish();
            }
        });
    }

    /**
     * Logs, stores and schedules the reminder in that order; the log entry is keyed by the current
     * time in milliseconds.
     */
    final void saveReminder() {
        // The registry is initialised on demand before any book is used.
        if (!BookRegistry.isInitialized()) {
            BookRegistry.init( getApplicationContext());
        }

        if ( notificationKey == null || reminder == null ) return;

        reminderBook = BoomerangConfig.BOOK_REMINDERS;

        long time = Calendar.getInstance().getTimeInMillis();

        Book loggingBook = BookRegistry.getBook( BoomerangConfig.getBookNameForLogging( "rlist" ));

        // modified when an existing reminder is updated, created when a new one is added
        loggingBook.write(String.valueOf(time),
                new ReminderListEvent( BookRegistry.getBook( reminderBook).exist(notificationKey)
                        ? ReminderListEvent.REMINDER_MODIFIED : ReminderListEvent.REMINDER_CREATED, time, reminder ) );

        // The existence check in the log call must run before the write below. After the write the
        // key always exists, so a first save would be logged as modified.
        Book remindersBook = BookRegistry.getBook( reminderBook);

        remindersBook.write(notificationKey, reminder );

        // Scheduling comes after the write, so the stored reminder and the alarm use the same ts.
        setReminder(context, reminder, notificationKey );
    }

    final void setDatePicker() {
        Logger.printLine("@setDatePicker");

        // Opens on the date held in calendar. Confirming a date copies it into calendar and opens
        // the time dialog, so ts changes only once both are confirmed.
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Logger.printLine("Setting Date");
                calendar.set( Calendar.YEAR, year );
                calendar.set( Calendar.MONTH, monthOfYear );
                calendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );
                setTimePicker();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)) {
            // Any past date is reset to today's date in the view: an earlier year, an earlier
            // month of this year, or an earlier day of this month. DatePicker months and
            // Calendar.MONTH both count from zero, so they compare directly. For example, on the
            // 15th, scrolling to the 12th of the same month jumps back to the 15th.
            @Override
            public void onDateChanged( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
                Calendar today = Calendar.getInstance();
                // if year < current year, set to current
                if ( year < today.get( Calendar.YEAR ) ){
                    view.updateDate( today.get( Calendar.YEAR ), today.get( Calendar.MONTH ), today.get( Calendar.DAY_OF_MONTH ) );
                }
                // if month < current month and year == year, set to current
                if ( monthOfYear < today.get( Calendar.MONTH ) && year == today.get( Calendar.YEAR ) ){
                    view.updateDate( today.get( Calendar.YEAR ), today.get( Calendar.MONTH ), today.get( Calendar.DAY_OF_MONTH ) );
                }
                // if dayOfMonth < today's dayOfMonth, and month == current month and year == current year
                if ( dayOfMonth < today.get( Calendar.DAY_OF_MONTH ) && year == today.get( Calendar.YEAR ) && monthOfYear == today.get( Calendar.MONTH ) ) {
                    view.updateDate( today.get( Calendar.YEAR ), today.get( Calendar.MONTH ), today.get( Calendar.DAY_OF_MONTH ) );
                }

            }
        };
        datePickerDialog.show();
    }

    final void setTimePicker() {
        Logger.printLine("@setTimePicker");

        // Seconds and milliseconds are zeroed, and the dialog uses a 24-hour view.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Logger.printLine("Setting time");
                // Only the date is kept out of the past; a time of day earlier than now on today's
                // date is stored as chosen.
                calendar.set( Calendar.HOUR_OF_DAY, hourOfDay );
                calendar.set( Calendar.MINUTE, minute );
                calendar.set( Calendar.SECOND, 0 );
                calendar.set( Calendar.MILLISECOND, 0 );
                ((TextView) findViewById( timeGroup.getCheckedRadioButtonId() )).setText( "At " + calendar.getTime().toString() );
                // This dialog opens only from the chosen-date button, so the checked button whose
                // label was just set is that one. Its label now shows the same date and time as
                // the ts stored here.
                reminder.ts = calendar.getTimeInMillis();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        timePickerDialog.show();
    }

    /**
     * Schedules a broadcast of "boomerang.op.reminder", carrying BOOMERANG_OP_REMINDER_PUSH and the
     * key, at the reminder's time.
     */
    public static void setReminder( Context context, TimeReminder reminder, String notificationKey) {

        Logger.printLine("Setting reminder for " + reminder.ts + " for " + notificationKey );

        long notificationTime = reminder.ts;
        // The request code comes from the notification key, so each notification has one alarm:
        // FLAG_CANCEL_CURRENT replaces the one set for it before, while other notifications keep
        // theirs.
        int requestCode = notificationKey.hashCode();
        Intent alarmIntent = new Intent( BOOMERANG_OP_ACTION_TYPE_REMINDER );
        alarmIntent.putExtra( BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_REMINDER_PUSH );
        alarmIntent.putExtra( "nKey", notificationKey );
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent , PendingIntent.FLAG_CANCEL_CURRENT);
        Utils.setAlarm( context, pendingIntent, notificationTime );
    }


    /**
     * Home goes back as the toolbar arrow does and reports false; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        Logger.printLine("@onOptionsItemSelected");
        boolean handled = false;
        switch ( item.getItemId() ) {
            case android.R.id.home:
                onBackPressed();
                handled =  false;
                break;
            default:
                handled =  super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
