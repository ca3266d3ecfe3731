/*
 * Sends a gift, named only by key, to lists of Facebook and Google+ ids as a POST to
 * gifts/external, with the body built by the shared SendGift builder.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GiftRequestEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.SendGiftExternalResponseEntity;

import java.util.List;

/**
 * POST of a gift, by key, to Facebook and Google+ ids.
 */
public class SendGiftExternal extends AbsNetworkAction<GiftRequestEntity> {
	private static final String PATH = "gifts/external";

	public SendGiftExternal() {
		super(PATH, ActionMethod.POST, SendGiftExternalResponseEntity.class);
	}

	public SendGiftExternal(String giftKey, List<String> facebookUids, List<String> gplusUids) {
		// Runs the no-argument constructor first so path, method and response type are set before
		// initEntity attaches the body; gift_uuid and user_uuids stay null.
		this();
		SendGift.GiftRequestEntityBuilder builder = new SendGift.GiftRequestEntityBuilder();
		builder.getEntity().gift_key = giftKey;
		builder.getEntity().facebook_uids = facebookUids;
		builder.getEntity().gplus_uids = gplusUids;
		initEntity(builder);
	}
}
