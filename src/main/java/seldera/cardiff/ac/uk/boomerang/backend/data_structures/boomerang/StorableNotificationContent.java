package seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * The text of a notification, read from its extras. A style's own fields live in the subclass
 * that matches StorableNotificationMeta.st.
 */
public class StorableNotificationContent {

    // Title
    public String tt;
    // Text lines: the text of a plain notification, the lines of an inbox
    public CharSequence[] t;
    // Info text
    public String i;

    public static class BigTextStyleNotificationContent extends StorableNotificationContent {
        // Big title, big text, summary and sub text
        public String tb;
        public CharSequence txb;
        public String m, s;
    }

    public static class BigPictureNotificationContent extends StorableNotificationContent {
        // The picture as PNG bytes
        public byte[] pic;
    }

    public static class InboxStyleNotificationContent extends StorableNotificationContent {
        public String tb;
        public String m, s;
    }

    private static String text(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    static StorableNotificationContent from(Bundle extras, int style) {
        StorableNotificationContent content;
        switch (style) {
            case 1: {
                BigTextStyleNotificationContent bigText = new BigTextStyleNotificationContent();
                bigText.tb = text(extras, Notification.EXTRA_TITLE_BIG);
                bigText.txb = text(extras, Notification.EXTRA_BIG_TEXT);
                bigText.m = text(extras, Notification.EXTRA_SUMMARY_TEXT);
                bigText.s = text(extras, Notification.EXTRA_SUB_TEXT);
                content = bigText;
                break;
            }
            case 2: {
                BigPictureNotificationContent bigPicture = new BigPictureNotificationContent();
                Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE);
                if (picture != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    bigPicture.pic = bytes.toByteArray();
                }
                content = bigPicture;
                break;
            }
            case 3: {
                InboxStyleNotificationContent inbox = new InboxStyleNotificationContent();
                inbox.tb = text(extras, Notification.EXTRA_TITLE_BIG);
                inbox.m = text(extras, Notification.EXTRA_SUMMARY_TEXT);
                inbox.s = text(extras, Notification.EXTRA_SUB_TEXT);
                content = inbox;
                break;
            }
            default:
                content = new StorableNotificationContent();
        }
        content.tt = text(extras, Notification.EXTRA_TITLE);
        content.i = text(extras, Notification.EXTRA_INFO_TEXT);

        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (style == 3 && lines != null) {
            content.t = new CharSequence[lines.length];
            for (int n = 0; n < lines.length; n++) {
                content.t[n] = lines[n] == null ? null : lines[n].toString();
            }
        } else {
            content.t = new CharSequence[]{text(extras, Notification.EXTRA_TEXT)};
        }
        return content;
    }
}
