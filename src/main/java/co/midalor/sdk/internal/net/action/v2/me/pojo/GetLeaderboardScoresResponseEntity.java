/*
 * Response whose payload wraps a list of Score records in a nested container; its callback in
 * IMeApiResponseProcessor also receives a Bundle.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.io.Serializable;
import java.util.List;

public class GetLeaderboardScoresResponseEntity extends BaseResponseEntity<GetLeaderboardScoresResponseEntity.ContainerForLeaderboardScores> {

    public static class ContainerForLeaderboardScores implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Null until set; the getter returns the stored list itself.
         */
        private List<Score> scores;

        public List<Score> getScores() {
            return scores;
        }

        public void setScores(List<Score> scores) {
            this.scores = scores;
        }
    }
}
