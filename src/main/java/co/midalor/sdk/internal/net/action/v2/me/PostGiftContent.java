package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GiftRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

/**
 * POST attaching a count of a gift to an external id of a source; GetGiftContent reads it back.
 */
public class PostGiftContent extends AbsNetworkAction<GiftRequestEntity> {
	private static final String PATH = "gift_contents";

	public PostGiftContent() {
		super(PATH, ActionMethod.POST, BaseResponseEntity.class);
	}

	/**
	 * The int count is boxed into the Integer field, so it is always sent, even 0; null strings
	 * are left out.
	 */
	public PostGiftContent(String source, int count, String externalId, String giftKey) {
		this();
		// Reuses the SendGift builder, so the body is the same GiftRequestEntity the other gift
		// posts send.
		SendGift.GiftRequestEntityBuilder builder = new SendGift.GiftRequestEntityBuilder();
		builder.getEntity().source = source;
		builder.getEntity().count = count;
		builder.getEntity().external_id = externalId;
		builder.getEntity().gift_key = giftKey;
		initEntity(builder);
	}
}
