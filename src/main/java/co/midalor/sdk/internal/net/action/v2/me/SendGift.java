package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GiftRequestEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.SendGiftResponseEntity;

import java.util.List;

/**
 * POST of a gift, given by uuid or by key, to the given users.
 */
public class SendGift extends AbsNetworkAction<GiftRequestEntity> {
	private static final String PATH = "gifts";

	public SendGift() {
		super(PATH, ActionMethod.POST, SendGiftResponseEntity.class);
	}

	/**
	 * Fills the entity through getEntity() and only then hands it to initEntity, so every field is
	 * set before the body is taken.
	 */
	public SendGift(String giftUuid, String giftKey, List<String> userUuids) {
		this();
		GiftRequestEntityBuilder builder = new GiftRequestEntityBuilder();
		builder.getEntity().gift_uuid = giftUuid;
		builder.getEntity().gift_key = giftKey;
		builder.getEntity().user_uuids = userUuids;
		initEntity(builder);
	}

	/**
	 * Builder of the gift body shared by the gift actions.
	 */
	public static class GiftRequestEntityBuilder extends IAction.RequestEntityBuilder<GiftRequestEntity> {
		private static final long serialVersionUID = 1L;

		@Override
		public GiftRequestEntity initRequestEntityBuilder() {
			pEntity = new GiftRequestEntity();
			return pEntity;
		}
	}
}
