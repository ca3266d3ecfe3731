package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;

/**
 * GET of the leaderboards of the current user; the common controller gives an application path instead.
 */
public class GetLeaderboards extends AbsNetworkAction<Object> {
	private static final String PATH = "application/leaderboards";

	public GetLeaderboards() {
		this(PATH);
	}

	/**
	 * The path is used whole, so the common controller can pass applications/<id>/leaderboards.
	 */
	public GetLeaderboards(String path) {
		super(path, ActionMethod.GET, GetLeaderboardsResponseEntity.class);
	}
}
