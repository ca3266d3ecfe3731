/*
 * Typed response of GetUsersByUuid; its data is a ContainerForUserEntity holding one user.
 */
package co.midalor.sdk.internal.net.action.v2.users.pojo;

import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForUserEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

public class GetUserByUuidResponseEntity extends BaseResponseEntity<ContainerForUserEntity> {
}
