package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GiftRequestEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.RequestGiftResponseEntity;

import java.util.List;

/**
 * POST of a request for a gift, given by uuid or by key, to the given users.
 */
public class RequestGift extends AbsNetworkAction<GiftRequestEntity> {
	private static final String PATH = "requests";

	public RequestGift() {
		super(PATH, ActionMethod.POST, RequestGiftResponseEntity.class);
	}

	/**
	 * Same body as SendGift but posted to requests; gift fields passed as null are left out.
	 */
	public RequestGift(String giftUuid, String giftKey, List<String> userUuids) {
		this();
		SendGift.GiftRequestEntityBuilder builder = new SendGift.GiftRequestEntityBuilder();
		builder.getEntity().gift_uuid = giftUuid;
		builder.getEntity().gift_key = giftKey;
		// count stays null, so it is never sent with a request.
		builder.getEntity().user_uuids = userUuids;
		initEntity(builder);
	}
}
