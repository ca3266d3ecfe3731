/*
 * Response whose payload wraps one Leaderboard in a nested container with a getter and setter,
 * unlike GetLeaderboardsResponseEntity, whose payload is a bare list.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.io.Serializable;

public class GetLeaderboardResponseEntity extends BaseResponseEntity<GetLeaderboardResponseEntity.ContainerForLeaderboard> {

    public static class ContainerForLeaderboard implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Null until set, so a reply without it leaves no leaderboard.
         */
        private Leaderboard leaderboard;

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public void setLeaderboard(Leaderboard leaderboard) {
            this.leaderboard = leaderboard;
        }
    }
}
