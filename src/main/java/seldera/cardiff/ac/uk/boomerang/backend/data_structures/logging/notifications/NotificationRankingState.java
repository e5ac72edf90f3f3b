/*
 * Turns a NotificationListenerService ranking map into a plain snapshot. generate stores the
 * current time in milliseconds in et and an empty array in ok. It fills rk with one Object array
 * per ordered key, each holding the key, the rank, and the ambient and interruption-filter flags
 * as 1 or 0.
 */
package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.notifications;

import android.os.Build;
import android.service.notification.NotificationListenerService;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationRankingState {

    public long et;
    public String[] ok;
    public ArrayList<Object[]> rk;

    public static NotificationRankingState generate(NotificationListenerService.RankingMap rankingMap){
        NotificationRankingState rankingState = new NotificationRankingState();
        // Below Lollipop, generate returns a state with et left at 0 and ok and rk left null,
        // because only the default field values are set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rankingState.et = Calendar.getInstance().getTimeInMillis();
            rankingState.ok = new String[0];
            rankingState.rk = new ArrayList<>(rankingMap.getOrderedKeys().length);
            for (String s : rankingMap.getOrderedKeys()) {
                NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
                rankingMap.getRanking(s, ranking);
                // Booleans are stored as ints, so an ambient ranking that matches the filter gives
                // {key, rank, 1, 1}.
                Object[] values = new Object[]{ranking.getKey(),
                        ranking.getRank(),
                        ranking.isAmbient() ? 1 : 0,
                        ranking.matchesInterruptionFilter() ? 1 : 0};
                rankingState.rk.add(values);
            }
        }
        return rankingState;
    }
}
