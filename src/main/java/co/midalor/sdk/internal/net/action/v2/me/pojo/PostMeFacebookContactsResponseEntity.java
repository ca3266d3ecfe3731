/*
 * Typed response of the Facebook contacts post; its data is a
 * ContainerForGetFacebookContactsResponseEntity.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

public class PostMeFacebookContactsResponseEntity extends BaseResponseEntity<ContainerForGetFacebookContactsResponseEntity> {
}
