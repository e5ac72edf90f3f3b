/*
 * Captures a compact record of a posted notification: its identity, grouping, flags, sound, light,
 * vibration, style, views, intents, and counts of actions and people. The constructor reads from
 * the StatusBarNotification or, when asked and available, from its public version. It then copies
 * each field, guarding the ones that need newer API levels with SDK_INT checks. Tag, group, sort
 * key and key are passed through a pattern that replaces any address-shaped text containing "@"
 * with "(e)". Fields skipped by an API check or a null source keep their Java defaults.
 */
package seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang;

import android.app.Notification;
import android.os.Build;
import android.service.notification.StatusBarNotification;

public class StorableNotificationMeta {
    public String pk, t, c;
    public String g, s, k;
    public int i, e, pr, pp, nc;
    public int f, d, ic, st, v; // positive or negative
    public long p, w;
    public int na, ac;
    public int[] a, l;
    public long[] vp;
    public String sd;
    public boolean[] rv;
    public boolean ci, di, fi;

    public boolean sc, sw;

    /**
     * Leaves every field at its Java default: null, 0 or false.
     */
    public StorableNotificationMeta() {

    }

    public StorableNotificationMeta(StatusBarNotification sbn, boolean isPublic) {
        this.pk = sbn.getPackageName();
        this.t = sbn.getTag();
        if (t != null && t.contains("@")) {
            t = t.replaceAll("([^.@\\s]+)(\\.[^.@\\s]+)*@([^.@\\s]+\\.)+([^.@\\s]+)", "(e)");
        }
        this.i = sbn.getId();
        this.p = sbn.getPostTime();

        // use the underlying notification unless a public version is requested and exists
        Notification notification;
        if(Build.VERSION.SDK_INT >= 21 && isPublic && sbn.getNotification().publicVersion != null) {
            notification = sbn.getNotification().publicVersion;
        } else {
            notification = sbn.getNotification();
        }

        // getGroup was added in API 20
        if (Build.VERSION.SDK_INT >= 20) {
            this.g = notification.getGroup();
            if (g != null && g.contains("@")) {
                g = g.replaceAll("([^.@\\s]+)(\\.[^.@\\s]+)*@([^.@\\s]+\\.)+([^.@\\s]+)", "(e)");
            }
            this.s = notification.getSortKey();
            if (s != null && s.contains("@")) {
                s = s.replaceAll("([^.@\\s]+)(\\.[^.@\\s]+)*@([^.@\\s]+\\.)+([^.@\\s]+)", "(e)");
            }
            // Taken from the StatusBarNotification rather than the chosen notification, so it is
            // the same whether or not the public version is used.
            this.k = sbn.getKey();
            if (k != null && k.contains("@")) {
                k = k.replaceAll("([^.@\\s]+)(\\.[^.@\\s]+)*@([^.@\\s]+\\.)+([^.@\\s]+)", "(e)");
            }
        }

        // category and the other fields used here were added in API 21
        if(Build.VERSION.SDK_INT >= 21) {
            this.c = notification.category;
            this.ac = notification.color;
            this.v = notification.visibility;
            this.a = new int[]{
                    notification.audioAttributes.getContentType(),
                    notification.audioAttributes.getUsage(),
                    notification.audioAttributes.getFlags(),
                    notification.audioStreamType
            };
            // Is given sbn, not the chosen notification.
            this.st = StorableNotification.getNotificationStyle(sbn);
        }

        this.f = notification.flags;

        if(notification.actions != null) {
            // na stays 0 when the notification has no actions array.
            this.na = notification.actions.length;
        }

        this.d = notification.defaults;
        this.ic = notification.iconLevel;
        this.e = notification.number;

        this.ci = (notification.contentIntent != null);
        this.di = (notification.deleteIntent != null);
        this.fi = (notification.fullScreenIntent != null);

        this.l = new int[] {
                notification.ledARGB,
                notification.ledOffMS,
                notification.ledOnMS
        };
        // Holds the notification's own vibrate array reference, not a copy, and may be null.
        this.vp = notification.vibrate;

        this.pr = notification.priority;
        this.w = notification.when;

        if(notification.sound != null) {
            this.sd = notification.sound.toString();
        }
        // Records only whether each custom view is present, in this order: normal, big and
        // heads-up.
        this.rv = new boolean[] {
                (notification.contentView != null),
                (notification.bigContentView != null),
                (notification.headsUpContentView != null)
        };

        if(Build.VERSION.SDK_INT >= 21) {
            // The extra holds the indices of the actions shown in the compact view; nc is their count.
            int[] compactActions = notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS);
            if(compactActions != null) this.nc = compactActions.length;
        }
        this.sc = notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
        this.sw = notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN);
        try {
            // getStringArray returns null when the extra is missing, so .length throws and the
            // catch covers the absent-people case.
            this.pp = notification.extras.getStringArray(Notification.EXTRA_PEOPLE).length;
        } catch(Exception e) {
            // pp stays 0
        }

    }
}
